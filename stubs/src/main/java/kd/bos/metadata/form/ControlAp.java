/*
 * Stand-in of the host platform's control metadata base.
 */
package kd.bos.metadata.form;

/**
 * 控件元数据替身
 *
 * @param <T> 控件类型
 */
public abstract class ControlAp<T> {
}
