/*
 * Runnable that, when run, passes the stored VPDeviceAdminReceiver to the static
 * handlePasswordChange, leaving that work to whatever executes the task.
 */
package sensors;

import com.belnovia.viaprotect.admin.VPDeviceAdminReceiver;

public class DeviceAdminRemovalTask implements Runnable {

    final VPDeviceAdminReceiver receiver;

    public DeviceAdminRemovalTask(VPDeviceAdminReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void run() {
        VPDeviceAdminReceiver.handlePasswordChange(receiver);
    }

}
