// Stand-in for AndroidX Core (not served here): the one TextViewCompat method this app calls.
package androidx.core.widget;

import android.widget.TextView;

/** Stand-in for AndroidX Core's TextViewCompat: the one helper the app uses, handed to the platform TextView (API 26+). */
public final class TextViewCompat {
    public static void setAutoSizeTextTypeUniformWithConfiguration(TextView textView, int autoSizeMinTextSize, int autoSizeMaxTextSize, int autoSizeStepGranularity, int unit) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(autoSizeMinTextSize, autoSizeMaxTextSize, autoSizeStepGranularity, unit);
    }
}
