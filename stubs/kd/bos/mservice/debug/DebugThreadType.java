package kd.bos.mservice.debug;

/**
 * 替身：脚本引擎调试器的线程类型，DebugInfo 按常量名 cmd、main 取值
 */
public enum DebugThreadType {
    cmd, main
}
