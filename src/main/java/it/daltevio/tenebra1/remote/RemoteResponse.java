/*
 * Outcome of parseResponse: a status, OK unless a check fails, plus the reply fields.
 */
package it.daltevio.tenebra1.remote;

import java.util.HashMap;

public class RemoteResponse {

    public HashMap<String, String> params = new HashMap<>();
    public ResponseStatus status = ResponseStatus.OK;

}
