/*
 * Wraps the LogRequest values sent in one batch and builds their JSON encoder, whose field
 * handling comes from the generated AutoBatchedLogRequestEncoder configuration.
 */
package com.google.android.datatransport.cct.internal;

import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class BatchedLogRequest {
    public abstract List<LogRequest> getLogRequests();

    public static DataEncoder createDataEncoder() {
        JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();
        builder.configureWith(AutoBatchedLogRequestEncoder.CONFIG);
        // Null properties are left out of the JSON instead of being written as null.
        builder.ignoreNullValues(true);
        return builder.build();
    }

    public static BatchedLogRequest create(List<LogRequest> list) {
        return new AutoValue_BatchedLogRequest(list);
    }
}
