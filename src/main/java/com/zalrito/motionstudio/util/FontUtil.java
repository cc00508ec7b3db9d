/*
 * Builds, once, a shared JFace FontRegistry from the workbench shell's default font, with bold and
 * normal entries at the base height and at each height from one to sixty-four points larger.
 */
package com.zalrito.motionstudio.util;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.PlatformUI;

/**
 * Utility methods for dealing with fonts.
 * 
 */

public class FontUtil {
    private static FontRegistry _fontRegistry;

    /**
     * Get the font registry.
     * 
     * @return The font registry.
     */
    public static FontRegistry getRegistry() {
        // Filled on the first call only, so the active workbench window must exist then, and later
        // font changes are not picked up. Only the first FontData entry is used. For example, a
        // 9-point base gives "bold+3" as 12-point bold.
        if (_fontRegistry == null) {
            _fontRegistry = new FontRegistry();
            Font font = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getFont();
            FontData[] fontData = font.getFontData();
            _fontRegistry.put("bold", new FontData[] { new FontData(fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD) });
            _fontRegistry.put("normal", new FontData[] { new FontData(fontData[0].getName(), fontData[0].getHeight(), SWT.NORMAL) });

            for (int addSize = 1; addSize <= 64; addSize++) {
               _fontRegistry.put("bold+" + addSize, new FontData[] { new FontData(fontData[0].getName(), fontData[0].getHeight() + addSize, SWT.BOLD) });
               _fontRegistry.put("normal+" + addSize, new FontData[] { new FontData(fontData[0].getName(), fontData[0].getHeight() + addSize, SWT.NORMAL) });
            }
         }
        return _fontRegistry;
    }

}
