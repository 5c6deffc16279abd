/*
 * Base CursorAdapter that creates each list row and each drop-down row by inflating one layout
 * resource. Subclasses still fill the row from the cursor in bindView.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class LayoutCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    private int layoutId;

    private int dropDownLayoutId;

    public LayoutCursorAdapter(Context context, int layoutId, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);

        this.layoutId = layoutId;

        // Both ids start as the same layout, so drop-down rows look like list rows.
        this.dropDownLayoutId = layoutId;

        // Inflater fetched once from the context and reused for every new view.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the adapter view attaches the returned row itself; passing
        // parent still applies its layout params.
        return this.inflater.inflate(this.layoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return this.inflater.inflate(this.dropDownLayoutId, parent, false);
    }
}
