/*
 * A response that adds no fields of its own to the base response.
 */
package com.belnovia.viaprotect.model.reponse;

public final class ArtifactCreatedResponse extends BaseResponse {
}
