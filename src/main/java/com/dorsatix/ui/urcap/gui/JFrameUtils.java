/*
 * Static Swing helpers for placing and sizing dialogs relative to the host application's window.
 * The application frame is found by scanning all open frames for a visible JFrame with one of two
 * names. Its height, with a floor of 600 pixels, caps how tall a component may be. A component
 * taller than that is shrunk and widened by a scrollbar's width. Dialog content is wrapped in a
 * bordered panel that holds a borderless scroll pane.
 */
package com.dorsatix.ui.urcap.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFrameUtils {
  public static final String MAIN_FRAME_NAME = "urgui.URGUI";
  public static final String SPLASH_FRAME_NAME = "SPLASH_SCREEN_NAME";
  public static final int SCROLLBAR_WIDTH = 28;
  private static final Border DIALOG_BORDER = UIManager.getBorder("URDialog.border");
  private static final int DEFAULT_APPLICATION_HEIGHT = 600;
  private static final List<String> APPLICATION_FRAME_NAMES = Arrays.asList(MAIN_FRAME_NAME, SPLASH_FRAME_NAME);
  private static final Logger LOGGER = LoggerFactory.getLogger(com.dorsatix.ui.urcap.gui.JFrameUtils.class.getName());
  /**
   * Centres the content size in a fixed 1280 by 800 area and shifts it down by offsetY, so 400 by
   * 200 content with offsetY 0 lands at (440, 300). The splash case instead centres horizontally
   * within 800 pixels at y 5. Any exception is logged, not thrown.
   */
  public static void moveToCenter(JDialog dialog, int offsetY, boolean calledFromSplashScreenCode)
  {

    Rectangle screenBounds;
    int x;
    int y;

    try {
      Dimension dim = dialog.getContentPane().getSize();
      screenBounds = new Rectangle(1280, 800);
      x = (screenBounds.width - dim.width) / 2 + screenBounds.x;
      y = (screenBounds.height - dim.height) / 2 + offsetY + screenBounds.y;
      if (calledFromSplashScreenCode) {

        //To make service dialog center below splash screen
        dialog.setLocation((800 - dim.width) / 2, 5);

      } else {
        dialog.setLocation(x, y);
      }
    } catch (Exception e) {
      LOGGER.error("moveToCenter failed", e);
    }
  }



  /**
   * The given component goes into an inner panel that the scroll pane views, so a result sized
   * below its content can scroll.
   */
  public static JPanel createDialogContent(JComponent panel) {
    final JPanel result;
    final JPanel messagePanel;
    final JScrollPane innerScrollPane;

    result = new JPanel();
    messagePanel = new JPanel();
    innerScrollPane = new JScrollPane(messagePanel);

    result.setBorder(DIALOG_BORDER);
    result.setLayout(new BorderLayout());

    innerScrollPane.setBorder(BorderFactory.createEmptyBorder());
    result.add(innerScrollPane, BorderLayout.CENTER);

    messagePanel.add(panel);
    return result;
  }
  /**
   * This only ever shrinks a component. With a preferred size of 300 by 900, a 768 pixel
   * application and margin 100, the new size is 328 by 668. A component that already fits is left
   * unchanged.
   */
  public static void adjustHeightToFitInApplication(Component component, int margin) {
    int applicationHeight = getApplicationHeight();
    if (isTooHigh(component, applicationHeight)) {
      setSizeWithScrollbar(component, applicationHeight - margin);
    }
  }

  private static int getApplicationHeight() {
    return getApplicationFrame().isPresent() ?
      Math.max(getApplicationFrame().get().getHeight(), DEFAULT_APPLICATION_HEIGHT) :
      DEFAULT_APPLICATION_HEIGHT;
  }

  public static Optional<JFrame> getApplicationFrame() {
    for (Frame each : Frame.getFrames()) {
      // Returns the first match in Frame.getFrames order, skipping hidden frames and frames with
      // other names.
      if (each instanceof JFrame && each.isVisible() && APPLICATION_FRAME_NAMES.contains(each.getName())) {
        return Optional.of((JFrame) each);
      }
    }
    return Optional.empty();
  }

  private static void setSizeWithScrollbar(Component component, int height) {
    int width = component.getPreferredSize().width + SCROLLBAR_WIDTH;
    component.setPreferredSize(new Dimension(width, height));
  }

  private static boolean isTooHigh(Component component, int parentHeight) {
    return component.getPreferredSize().getHeight() > parentHeight;
  }
}
