/*
 * Hands out a new 12-point bold Dialog font on each call.
 */
package com.soltevo.gui;

import java.awt.Font;

/**
 * The console's fonts.
 */
public class DialogManager {
    public Font getBoldFont() {
	return new Font("Dialog", Font.BOLD, 12);
    }
}
