/*
 * Loads permission data through PermissionManager at start; stop does nothing, isStarted always
 * reports false and getName returns null.
 */
package kd.bos.framework.lifecycle.services;

import kd.bos.framework.lifecycle.Service;
import kd.bos.security.PermissionManager;

public class PermissionService implements Service {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void start() {
        PermissionManager.load();
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return false;
    }
}
