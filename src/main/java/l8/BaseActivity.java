/*
 * Subclasses supply a layout and override only the hooks they need, since each default does
 * nothing. The layout is set before any hook runs, so initData, initView and bindListeners can all
 * find views, and listeners are bound after initView has looked them up.
 */
package l8;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 页面基类：设置布局，依次执行 initData、initView、bindListeners
 */
public abstract class BaseActivity extends Activity {

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initData();
        initView();
        bindListeners();
    }

    public void initData() {
    }

    public void initView() {
    }

    public void bindListeners() {
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
