/*
 * When run, stops and releases the looping alert tone player held by the given service.
 */
package sensors;

class ToneStopper implements Runnable {

    final GcmRegisterService service;

    ToneStopper(GcmRegisterService registerService) {
        service = registerService;
    }

    @Override
    public void run() {
        service.player.stop();
        service.player.release();
    }
}
