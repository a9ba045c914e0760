/*
 * Shows one of two text pages chosen by the intent's int extra "type": 1 picks the strings
 * prefixed st_privacy_policy, and any other value or a missing extra picks st_user_agreement. The
 * title and body are looked up by name at run time, and the close button finishes the activity.
 */
package com.mitatec.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 用户协议(type 0)与隐私政策(type 1)页面
 */
public class UserAgreement extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "st_user_agreement"));
        String doc = getIntent().getIntExtra("type", 0) == 1 ? "st_privacy_policy" : "st_user_agreement";
        TextView title = findViewById(ResourceUtils.getId(this, "st_agreement_title"));
        title.setText(getStringByName(doc + "_title"));
        TextView content = findViewById(ResourceUtils.getId(this, "st_agreement_content"));
        content.setText(getStringByName(doc + "_content"));
        Button close = findViewById(ResourceUtils.getId(this, "st_agreement_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Resolves a string resource by name in the host package. If no string of that name exists,
     * getIdentifier returns 0 and getString(0) throws Resources.NotFoundException, so both the
     * _title and _content strings must exist for each prefix.
     */
    private String getStringByName(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
