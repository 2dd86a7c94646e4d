/*
 * Callback interface that receives a single boolean result.
 */
package sensors;

interface BooleanCallback {
    void onResult(boolean result);
}
