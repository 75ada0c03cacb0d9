/*
 * Lang.get() asks the registered holder; a null result means the default language.
 */
package kd.bos.lang;

/**
 * 提供当前线程所用语言
 */
public interface LangHolder {

    Lang get();
}
