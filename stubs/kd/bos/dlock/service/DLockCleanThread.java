package kd.bos.dlock.service;

/**
 * 分布式锁模块清理线程的替身：本项目不含锁模块，此线程只在被中断前保持运行
 */
public class DLockCleanThread extends Thread {

    public DLockCleanThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
