package com.zalrito.motionstudio.util;

import com.zalrito.motionstudio.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The shared images. They are loaded when the class is first used, which must be on the UI
 * thread, and live as long as the display.
 */
public class ImageUtil {

	// dialog title images and status icons
	public static final Image EXTERNAL_SYNC_48 = load("icons/external_sync_48x48.png");
	public static final Image CALIBRATE_32 = load("icons/calibrate_32x32.png");
	public static final Image OPAL_16 = load("icons/opal_16x16.png");
	public static final Image CROSS_RED_16 = load("icons/cross_red_16x16.png");
	public static final Image INFO_16 = load("icons/info_16x16.png");
	public static final Image CHECK_MARK_GREEN_16 = load("icons/check_mark_green_16x16.png");
	public static final Image WARNING_ORANGE_16 = load("icons/warning_orange_16x16.png");

	// sync signal timing diagrams of the External Synchronization dialog
	public static final Image SYNC_DISABLED = load("icons/sync/sync_disabled.png");
	public static final Image SYNC_LEVEL_LOW = load("icons/sync/sync_level_low.png");
	public static final Image SYNC_LEVEL_HIGH = load("icons/sync/sync_level_high.png");
	public static final Image SYNC_EDGE_LOW = load("icons/sync/sync_edge_low.png");
	public static final Image SYNC_EDGE_HIGH = load("icons/sync/sync_edge_high.png");
	public static final Image SYNC_LEVEL_LOW_INPUT_START_ONLY = load("icons/sync/sync_level_low_input_start_only.png");
	public static final Image SYNC_LEVEL_LOW_INPUT_STOP_ONLY = load("icons/sync/sync_level_low_input_stop_only.png");
	public static final Image SYNC_LEVEL_LOW_INPUT_NONE = load("icons/sync/sync_level_low_input_none.png");
	public static final Image SYNC_LEVEL_LOW_OUTPUT_START_ONLY = load("icons/sync/sync_level_low_output_start_only.png");
	public static final Image SYNC_LEVEL_LOW_OUTPUT_STOP_ONLY = load("icons/sync/sync_level_low_output_stop_only.png");
	public static final Image SYNC_LEVEL_HIGH_INPUT_START_ONLY = load("icons/sync/sync_level_high_input_start_only.png");
	public static final Image SYNC_LEVEL_HIGH_INPUT_STOP_ONLY = load("icons/sync/sync_level_high_input_stop_only.png");
	public static final Image SYNC_LEVEL_HIGH_INPUT_NONE = load("icons/sync/sync_level_high_input_none.png");
	public static final Image SYNC_LEVEL_HIGH_OUTPUT_START_ONLY = load("icons/sync/sync_level_high_output_start_only.png");
	public static final Image SYNC_LEVEL_HIGH_OUTPUT_STOP_ONLY = load("icons/sync/sync_level_high_output_stop_only.png");
	public static final Image SYNC_EDGE_LOW_INPUT_START_ONLY = load("icons/sync/sync_edge_low_input_start_only.png");
	public static final Image SYNC_EDGE_LOW_INPUT_STOP_ONLY = load("icons/sync/sync_edge_low_input_stop_only.png");
	public static final Image SYNC_EDGE_LOW_INPUT_NONE = load("icons/sync/sync_edge_low_input_none.png");
	public static final Image SYNC_EDGE_LOW_OUTPUT_START_ONLY = load("icons/sync/sync_edge_low_output_start_only.png");
	public static final Image SYNC_EDGE_LOW_OUTPUT_STOP_ONLY = load("icons/sync/sync_edge_low_output_stop_only.png");
	public static final Image SYNC_EDGE_HIGH_INPUT_START_ONLY = load("icons/sync/sync_edge_high_input_start_only.png");
	public static final Image SYNC_EDGE_HIGH_INPUT_STOP_ONLY = load("icons/sync/sync_edge_high_input_stop_only.png");
	public static final Image SYNC_EDGE_HIGH_INPUT_NONE = load("icons/sync/sync_edge_high_input_none.png");
	public static final Image SYNC_EDGE_HIGH_OUTPUT_START_ONLY = load("icons/sync/sync_edge_high_output_start_only.png");
	public static final Image SYNC_EDGE_HIGH_OUTPUT_STOP_ONLY = load("icons/sync/sync_edge_high_output_stop_only.png");

	/**
	 * Loads a bundle image; outside OSGi the file is read relative to the working directory. A
	 * file that cannot be read gives JFace's missing-image placeholder, never null.
	 */
	private static Image load(String path) {
		ImageDescriptor descriptor = null;
		try {
			descriptor = Activator.getImageDescriptor(path);
		} catch (RuntimeException e) {
			// no OSGi framework: fall back to the file below
		}
		if (descriptor == null) {
			descriptor = ImageDescriptor.createFromFile(null, path);
		}
		return descriptor.createImage();
	}
}
