// Stand-in for the unserved nice-spinner library: told when an item is chosen in a NiceSpinner.
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {

    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
