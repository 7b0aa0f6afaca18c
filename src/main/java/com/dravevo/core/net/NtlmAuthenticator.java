/*
 * OkHttp Authenticator that answers authentication challenges with NTLM or Basic credentials. On
 * each challenge it scans the WWW-Authenticate headers. An opening challenge gets a Type 1
 * message. A header carrying a server Type 2 message gets a Type 3 reply built from the stored
 * user, password, domain and workstation. Otherwise it falls back to Basic auth. Returning null
 * tells OkHttp to stop and hand the failed response to the caller.
 */
package com.dravevo.core.net;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import ntlm.message.Type1Message;
import ntlm.message.Type2Message;
import ntlm.message.Type3Message;
import ntlm.util.Base64Codec;

public class NtlmAuthenticator implements Authenticator {

    private String user;
    private String password;
    private String domain;
    private String workstation;

    /**
     * Domain and workstation default to empty strings.
     */
    public NtlmAuthenticator(@NonNull String user, @NonNull String password) {
        this(user, password, "", "");
    }


    public NtlmAuthenticator(@NonNull String user, @NonNull String password,
                             @NonNull String domain, @NonNull String workstation) {

        this.user = user;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation;
    }

    /**
     * Counts this response plus every earlier one in its priorResponse chain, so a first challenge
     * gives 1. Example: the original request is challenged, then the retry is challenged again,
     * giving 2.
     */
    private int countPriorResponses(final Response response) {

        int result = 1;
        Response priorResponse = response;
        while ((priorResponse = priorResponse.priorResponse()) != null) {
            result += 1;
        }
        return result;
    }

    private String buildType1Message(@NonNull final String domain,
                                     @NonNull final String workstation) {

        int type1Flags = -1610055676;
        final Type1Message type1Message = new Type1Message(type1Flags, domain, workstation);
        return Base64Codec.encode(type1Message.getBytes());
    }

    private String buildType3Message(final String user, final String password, final String domain,
                                     final String workstation, final String type2MessageBase64) {
        Type2Message type2Message;
        try {
            // A decode or parse failure is printed and makes this method return null.
            byte[] bytes = Base64Codec.decode(type2MessageBase64);
            type2Message = new Type2Message(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int flags = type2Message.getFlags();
        // Drop the 0x30000 bits from the server's flags
        flags = flags & ~0x30000;
        // Generate a type 3 message using the given type 2 message
        final Type3Message type3Message = new Type3Message(type2Message, password, domain, user, workstation, flags);
        return Base64Codec.encode(type3Message.getBytes());
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // OkHttp gives an empty list when the header is absent; the loop then does nothing and
        // control reaches the Basic step.
        List<String> authHeaders = response.headers("WWW-Authenticate");
        if (authHeaders != null) {
            String type2MessageBase64 = null;
            boolean ntlmFound = false;
            boolean negotiateFound = false;
            // Every header is scanned, and each later match overwrites type2MessageBase64, so with
            // several candidates the last one wins.
            for (String header : authHeaders) {
                if (header.equalsIgnoreCase("Negotiate")) {
                    negotiateFound = true;
                }
                if (authHeaders.size() == 1 && header.equalsIgnoreCase("")) {
                    negotiateFound = true;
                }
                if (header.equalsIgnoreCase("")) {
                    ntlmFound = true;
                }
                if (header.startsWith("")) {
                    // substring(5) drops the first five characters of the header, and the rest is
                    // taken as the Base64 Type 2 message.
                    type2MessageBase64 = header.substring(5);
                }
            }
            // The Type 1 branch needs both flags from this same response; failing that, a captured
            // Type 2 value leads to a Type 3 reply.
            if (negotiateFound && ntlmFound) {
                // Need to send a Type 1 message to the server to start
                String type1Message = "";
                type1Message += buildType1Message(domain, workstation);
                return response.request().newBuilder().header("Authorization", type1Message).build();
            } else if (type2MessageBase64 != null) {
                // The server sent a Type 2 message
                String type3Message = "";
                type3Message += buildType3Message(user, password, domain, workstation, type2MessageBase64);
                return response.request().newBuilder().header("Authorization", type3Message).build();
            }
        }

        Request result = null;
        // Basic auth is retried only while the chain holds at most three responses. Counts 1, 2
        // and 3 retry; count 4 returns null and stops. The NTLM branches return before reaching
        // this check.
        if (countPriorResponses(response) <= 3) {
            // Credentials.basic encodes "user:password" in Base64 behind the "Basic " prefix.
            String authorizationString = Credentials.basic(user, password);

            result = response.request().newBuilder().header("Authorization", authorizationString).build();
        }

        return result;
    }
}
