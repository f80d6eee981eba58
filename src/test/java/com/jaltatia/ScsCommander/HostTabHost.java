package com.jaltatia.ScsCommander;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: Android's TabHost puts an indicator for each tab, made from its label and icon, into the frame's
 * TabWidget, and a click on the indicator switches to its tab. Robolectric's adds an indicator only when it is a View.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {

	@RealObject
	private TabHost mHost;

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		ShadowTabSpec tabSpec = Shadow.extract(spec);
		TabWidget widget = getTabWidget();
		if (tabSpec.getIndicatorAsView() == null && widget != null) {
			// Android's own label and icon indicator, made with the tab layout of the layout's TabHost (from the theme)
			Object indicator = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(TabHost.class.getClassLoader(),
					TabHost.class.getName() + "$LabelAndIconIndicatorStrategy"),
					ClassParameter.from(TabHost.class, widget.getRootView().findViewById(android.R.id.tabhost)),
					ClassParameter.from(CharSequence.class, tabSpec.getIndicatorLabel()),
					ClassParameter.from(Drawable.class, tabSpec.getIndicatorIcon()));
			widget.addView(ReflectionHelpers.<View>callInstanceMethod(indicator, "createIndicatorView"));
			final int tab = widget.getTabCount() - 1;
			widget.getChildTabViewAt(tab).setOnClickListener(v -> mHost.setCurrentTab(tab));
		}
	}
}
