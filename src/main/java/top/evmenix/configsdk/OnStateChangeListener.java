/*
 * Callback ConfigUtil calls with progress codes, final success, or errors.
 */
package top.evmenix.configsdk;

public interface OnStateChangeListener {
    void onConfig(int state);

    /**
     * 配置成功
     */
    void onSuccess();

    void onError(int error);
}
