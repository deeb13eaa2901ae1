package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB: the outcome of a billing call.
 */
public class IabResult {

    private final int m_response;
    private final String m_message;

    public IabResult(int aResponse, String aMessage) {
        m_response = aResponse;
        // The message is kept as given, unlike the library, which appends the response's
        // description to it.
        m_message = aMessage;
    }

    public int getResponse() {
        return m_response;
    }

    public String getMessage() {
        return m_message;
    }

    public boolean isSuccess() {
        return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (" + m_response + ")";
    }
}
