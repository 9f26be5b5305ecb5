package it.daltevio.tenebra1.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A ClickableSpan that draws no link styling and does nothing on click.
 */
public class PlainClickableSpan extends ClickableSpan {

    /**
     * Left empty so the text keeps its normal colour and gets no underline.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
    }

    @Override
    public void onClick(View widget) {
    }

}
