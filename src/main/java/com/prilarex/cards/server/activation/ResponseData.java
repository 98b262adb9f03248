/*
 * Pulls the user id out of a licence response's signed-data string.
 */
package com.prilarex.cards.server.activation;

/**
 * The fields of a licence response's signed data, in the licensing library's form
 * "responseCode|nonce|packageName|versionCode|userId|timestamp[:extras]". Parsing does not check
 * the signature.
 */
public class ResponseData {
    public String userId;

    public static ResponseData parse(String responseData) {
        int index = responseData.indexOf(':');
        String mainData = index == -1 ? responseData : responseData.substring(0, index);
        // Limit -1 keeps empty fields, so "0|n|p|1|u|5:x" and "0|n|p|1||5" both give six fields,
        // the second with userId "".
        String[] fields = mainData.split("\\|", -1);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }
        ResponseData data = new ResponseData();
        data.userId = fields[4];
        return data;
    }
}
