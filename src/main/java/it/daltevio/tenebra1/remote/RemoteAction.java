/*
 * Describes each remote call as an endpoint name plus the parameters specific to its request and
 * its response. The getters prepend the parameters common to every call, so the full lists always
 * start with COMMON_REQUEST or COMMON_RESPONSE. Each getter call builds a new array rather than
 * returning a stored one.
 */
package it.daltevio.tenebra1.remote;

/**
 * Defines the remote actions: the API endpoint of each one, the parameters its request
 * carries and the parameters its response returns (the hash is computed over them, in
 * RequestParam order).
 */
public enum RemoteAction {

    USERREGISTER("userregister",
            new RequestParam[]{RequestParam.USR, RequestParam.PWD},
            new RequestParam[]{}),
    USERLOGIN("userlogin",
            new RequestParam[]{RequestParam.USR, RequestParam.PWD},
            new RequestParam[]{RequestParam.TOKEN}),
    NEWACTIVATION("newactivation",
            new RequestParam[]{RequestParam.USR, RequestParam.PWD},
            new RequestParam[]{}),
    RECOVERPWD("recoverpwd",
            new RequestParam[]{RequestParam.USR},
            new RequestParam[]{}),
    CHANGEPASSWORD("changepassword",
            new RequestParam[]{RequestParam.USR, RequestParam.TOKEN, RequestParam.PWD},
            new RequestParam[]{}),
    LOADPROFILES("loadprofiles",
            new RequestParam[]{RequestParam.USR, RequestParam.TOKEN},
            new RequestParam[]{RequestParam.PROFILES}),
    IMPORTPROFILES("importprofiles",
            new RequestParam[]{RequestParam.USR, RequestParam.TOKEN, RequestParam.APPIDIMP},
            new RequestParam[]{RequestParam.PROFILES}),
    SAVEPROFILES("saveprofiles",
            new RequestParam[]{RequestParam.USR, RequestParam.TOKEN, RequestParam.PROFILES},
            new RequestParam[]{});

    /** Parameters sent by every request. */
    private static final RequestParam[] COMMON_REQUEST = {
            RequestParam.APPSERIES, RequestParam.APPID, RequestParam.APPVERSION,
            RequestParam.TIMESTAMP, RequestParam.LANGUAGE, RequestParam.DEVICEID,
            RequestParam.DEVICEMAIL, RequestParam.DEVICEMODEL, RequestParam.DEVICEOS};

    /** Parameters returned by every response. */
    private static final RequestParam[] COMMON_RESPONSE = {
            RequestParam.STATUS, RequestParam.TIMESTAMP};

    private final String endpoint;
    private final RequestParam[] requestParams;
    private final RequestParam[] responseParams;

    /**
     * The constructor must not read COMMON_REQUEST or COMMON_RESPONSE: enum constants are built
     * before those static arrays are assigned, so there they would still be null.
     */
    RemoteAction(String endpoint, RequestParam[] requestParams, RequestParam[] responseParams) {
        this.endpoint = endpoint;
        this.requestParams = requestParams;
        this.responseParams = responseParams;
    }

    /**
     * Copies a, then b, into a new array of the combined length; empty arrays are fine, as with
     * responses that return only the common parameters.
     */
    private static RequestParam[] join(RequestParam[] a, RequestParam[] b) {
        RequestParam[] res = new RequestParam[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RequestParam[] getRequestParams() {
        // Example: USERLOGIN gives the nine common parameters followed by USR and PWD, eleven in
        // all.
        return join(COMMON_REQUEST, requestParams);
    }

    public RequestParam[] getResponseParams() {
        // Example: USERLOGIN gives STATUS, TIMESTAMP, TOKEN; USERREGISTER, with no parameters of
        // its own, gives just STATUS and TIMESTAMP.
        return join(COMMON_RESPONSE, responseParams);
    }
}
