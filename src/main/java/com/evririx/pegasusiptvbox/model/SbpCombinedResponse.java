package com.evririx.pegasusiptvbox.model;

import java.util.List;

/**
 * The panel's answers.
 */
public class SbpCombinedResponse {

    // The answer to the DNS request: the server URLs, signed with the request's code
    public static class ClientBaseDnsRequest {

        private String result;
        private List<String> dnsList;
        private String checksum;

        public String getResult() {
            return result;
        }

        public List<String> getDnsList() {
            return dnsList;
        }

        public String getChecksum() {
            return checksum;
        }
    }
}
