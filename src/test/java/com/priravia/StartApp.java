/*
 * Launches the app through AppHost and prints the start menu's current super category beside all
 * categories, the wheel's non-empty petals, and the class of the page in menu_frame, or "none". No
 * time is advanced, so the delayed notice never shows. Nothing is asserted.
 */
package com.priravia;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.priravia.object.SuperCategory;
import com.priravia.widget.MassiveWheelWidget;
import com.priravia.widget.StartMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start example, not a test: it starts the app under Robolectric with the
 * replacement server (AppHost does the host's part) and prints what the first screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		StartActivity activity = host.launch();

		MassiveWheelWidget wheel = (MassiveWheelWidget) activity.findViewById(R.id.wheel);
		List<String> petals = new ArrayList<String>();
		for (String petal : wheel.getDataList()) {
			if (!petal.isEmpty()) {
				petals.add(petal);
			}
		}
		// The StartMenuView is the container's first child.
		StartMenuView startMenu = (StartMenuView) ((ViewGroup) activity.findViewById(R.id.startMenuContainer)).getChildAt(0);
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);

		System.out.println("Start menu: " + startMenu.getCurSuperCategory() + " (categories: "
				+ SuperCategory.getAllCategories(activity.getHelper()) + ")");
		System.out.println("Wheel petals: " + petals);
		System.out.println("Side page open: " + (page == null ? "none" : page.getClass().getSimpleName()));
		host.close();
	}
}
