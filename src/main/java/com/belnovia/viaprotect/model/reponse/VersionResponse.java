/*
 * A JSON response holding a version string; this class has no accessor for it.
 */
package com.belnovia.viaprotect.model.reponse;

import sensors.JsonField;

public class VersionResponse extends BaseResponse {

    @JsonField(value = "version")
    String version;

}
