/*
 * Holds an immutable set of authentication values, assembled through the nested Builder and
 * serialized to JSON by getJSONString. The type chosen in the Builder constructor decides which
 * identity fields go into the JSON: username, custom user and client identifiers, or proxy and
 * vendor client IDs. Timestamp and signature are always added. The getters return the stored
 * values whatever the type, so fields set for another type are kept but not serialized.
 */
package com.obberex.mhcsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MHCAuthenticationParameters {
    private static final String TAG = "MHCAuthenticationParameters";

    /**
     * These are the type values getJSONString compares against to pick fields; any other type
     * serializes only type, timestamp and signature.
     */
    public static String USERNAME = "username";
    public static String CUSTOM_IDENTIFIER = "customIdentifier";
    public static String AUTHENTICATE_PROXY_ID = "authenticateProxyID";

    /**
     * The fields are copied once from the Builder and have no setters, so an instance cannot
     * change after build.
     */
    private String type;
    private String username;
    private String userIdentifierType;
    private String userIdentifier;
    private String clientIdentifierType;
    private String clientIdentifier;
    private String proxyID;
    private String vendorClientID;
    private String timestamp;
    private String signature;

    /**
     * Every setter returns this for chaining, and fields never set stay null.
     */
    public static class Builder {
        private String type;
        private String username;
        private String userIdentifierType;
        private String userIdentifier;
        private String clientIdentifierType;
        private String clientIdentifier;
        private String proxyID;
        private String vendorClientID;
        private String timestamp;
        private String signature;
        // Constructor to initialize the type (username, customIdentifier, authenticateProxyID)
        public Builder(String type) {
            this.type = type;
        }
        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }
        public Builder setUserIdentifierType(String userIdentifierType) {
            this.userIdentifierType = userIdentifierType;
            return this;
        }
        public Builder setUserIdentifier(String userIdentifier) {
            this.userIdentifier = userIdentifier;
            return this;
        }
        public Builder setClientIdentifierType(String clientIdentifierType) {
            this.clientIdentifierType = clientIdentifierType;
            return this;
        }
        public Builder setClientIdentifier(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
            return this;
        }
        public Builder setProxyID(String proxyID) {
            this.proxyID = proxyID;
            return this;
        }
        public Builder setVendorClientID(String vendorClientID) {
            this.vendorClientID = vendorClientID;
            return this;
        }
        public Builder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }
        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }
        /**
         * Each call takes a snapshot of the builder's current fields, so later setter calls do not
         * affect objects already built.
         */
        public MHCAuthenticationParameters build() {
            return new MHCAuthenticationParameters(this);
        }
    }

    private MHCAuthenticationParameters(Builder builder) {
        this.type = builder.type;
        this.username = builder.username;
        this.userIdentifierType = builder.userIdentifierType;
        this.userIdentifier = builder.userIdentifier;
        this.clientIdentifierType = builder.clientIdentifierType;
        this.clientIdentifier = builder.clientIdentifier;
        this.proxyID = builder.proxyID;
        this.vendorClientID = builder.vendorClientID;
        this.timestamp = builder.timestamp;
        this.signature = builder.signature;
    }

    /**
     * Example: type "username" with username "amy" yields type, username, timestamp and signature.
     * Android's JSONObject.put with a null value omits the key, so unset fields do not appear.
     */
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", this.type);
            // type must be non-null here, since equals on a null type throws a
            // NullPointerException that the JSONException catch does not handle.
            if (type.equals(MHCAuthenticationParameters.USERNAME)){
                jsonObject.put("username", this.username);
            } else if (type.equals(MHCAuthenticationParameters.CUSTOM_IDENTIFIER)) {
                jsonObject.put("userIdentifierType", this.userIdentifierType);
                jsonObject.put("userIdentifier", this.userIdentifier);
                // The client pair is added only for a non-empty clientIdentifierType; with "" both
                // client keys are left out, and clientIdentifier itself is not checked.
                if ((this.clientIdentifierType != null) && !clientIdentifierType.isEmpty() ) {
                    jsonObject.put("clientIdentifierType", this.clientIdentifierType);
                    jsonObject.put("clientIdentifier", this.clientIdentifier);
                }
            } else if (type.equals(MHCAuthenticationParameters.AUTHENTICATE_PROXY_ID)) {
                jsonObject.put("proxyID", this.proxyID);
                jsonObject.put("vendorClientID", this.vendorClientID);
            }
            // Timestamp and signature are added after every branch, including unrecognized types.
            jsonObject.put("timestamp", this.timestamp);
            jsonObject.put("signature", this.signature);
        } catch (JSONException ex) {
            // When a put fails, the fields added before it are still serialized below.
            ex.printStackTrace();
        }

        return jsonObject.toString();
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getUserIdentifierType() {
        return userIdentifierType;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getClientIdentifierType() {
        return clientIdentifierType;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public String getProxyID() {
        return proxyID;
    }

    public String getVendorClientID() {
        return vendorClientID;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSignature() {
        return signature;
    }
}
