/*
 * A TextView that turns each literal backslash-n pair into a real line break before showing the
 * text.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.widget.TextView;

/**
 * ログ・セーブ一覧のメッセージ表示 (#log/#savemessage の「\n」は改行)
 */
public class ExTextView extends TextView {
    public ExTextView(Context context) {
        super(context);
    }

    public void setExText(String text) {
        setText(text.replace("\\n", "\n"));
    }
}
