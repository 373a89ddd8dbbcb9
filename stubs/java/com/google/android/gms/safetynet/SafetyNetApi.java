// Stand-in for Google Play services SafetyNet (com.google.android.gms.safetynet): not Google's library.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
