/*
 * Shares the signed-in user's visits as plain text through the system chooser. It writes one line
 * per status, in LIVED, BEEN, WANT order, and each line lists that status's region names sorted.
 */
package com.pelridor.visited.UI.selection.share.list;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pelridor.visited.R;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.VisitRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareListTask {
    private final Activity activity;

    public ShareListTask(Activity activity) {
        this.activity = activity;
    }

    public void share() {
        VisitRegistry registry = AppState.getInstance().getUser().getVisitRegistry();
        String[] names = activity.getResources().getStringArray(R.array.selection_choices);
        StringBuilder text = new StringBuilder();
        for (Selection status : new Selection[]{Selection.LIVED, Selection.BEEN, Selection.WANT}) {
            List<String> regions = new ArrayList<>();
            for (Region region : registry.regionsWith(status)) {
                regions.add(region.getName());
            }
            // A status with no regions gets no line, so with no visits at all the shared text is
            // empty.
            if (!regions.isEmpty()) {
                Collections.sort(regions);
                // Example: BEEN holding Spain and France appends BEEN's name from
                // selection_choices (ordinal minus one, as in the legend), then ": France, Spain"
                // and a newline.
                text.append(names[status.ordinal() - 1]).append(": ").append(TextUtils.join(", ", regions)).append('\n');
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_list)));
    }
}
