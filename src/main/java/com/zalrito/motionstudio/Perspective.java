package com.zalrito.motionstudio;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	static final String NAVIGATOR_ID = "MotionStudio.Navigator";

	/** The raw data views that DataPlot opens, one per file (secondary id). */
	static final String RAW_DATA_VIEWS = "com.zalrito.motionstudio.views.RawDataView:*";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// With the editor area hidden the navigator takes the page until a data view opens.
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(NAVIGATOR_ID, true, IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		layout.addPlaceholder(RAW_DATA_VIEWS, IPageLayout.RIGHT, 0.5f, layout.getEditorArea());
	}
}
