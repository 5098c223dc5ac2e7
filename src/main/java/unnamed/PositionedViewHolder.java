/*
 * A RecyclerView holder that also keeps one int, set and read through IntHolder. It stays 0 until
 * setValue is called, and subclasses supply the views.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PositionedViewHolder extends RecyclerView.ViewHolder implements IntHolder {
    private int position;

    public PositionedViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void setValue(int value) {
        this.position = value;
    }

    @Override
    public int getValue() {
        return this.position;
    }
}
