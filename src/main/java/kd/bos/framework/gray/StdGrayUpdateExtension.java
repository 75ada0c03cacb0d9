/*
 * Default gray-update extension that returns both the current app group value and the strategy
 * text unchanged.
 */
package kd.bos.framework.gray;

import kd.bos.instance.GrayUpdateExtension;

public class StdGrayUpdateExtension implements GrayUpdateExtension {

    public String preHandleCurAppGroup(String value) {
        return value;
    }

    @Override
    public String preHandleGrayStrategy(String value) {
        return value;
    }

}
