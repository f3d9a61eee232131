package com.talvelor.newhnt.ui;

import static com.talvelor.newhnt.AppHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;
import com.talvelor.newhnt.R;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tab tests: the main screen with a stored login, its tabs and texts. */
public final class Screens {
    private Screens() {
    }

    /** Starts MainActivity (a stored login) and waits until Home shows the contract's balance. */
    public static Activity mainScreen(String balance) throws Exception {
        Activity main = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitFor(() -> text(main, R.id.balanceText).equals(balance + " ₽"));
        return main;
    }

    /** Taps a bottom navigation item. */
    public static void tab(Activity main, int item) throws Exception {
        main.findViewById(R.id.nav_view).findViewById(item).performClick();
        AppHost.run(1000);
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
