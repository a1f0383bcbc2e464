/*
 * Swing panel for entering a fixed-length numeric PIN: a row of digit labels above an
 * eleven-button number pad. Pad commands route to nextDigit or del, which keep the cursor next and
 * the accumulated currentValue in step with the labels. When the last slot is filled, every
 * registered listener receives the integer. Further digits are then ignored until del or
 * resetValue. main shows a four-digit demo in a frame.
 */
package com.dorsatix.ui.urcap.components.pincode;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.ui.urcap.gui.GenerationProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PincodeControl extends JPanel {

    private static final String DEL_CMD = "del";

    private final PinCodeDisplay display;
    private final int numberOfDigits;

    /**
     * The copy-on-write list lets a listener be added during notification without a
     * ConcurrentModificationException.
     */
    private final List<Consumer<Integer>> valueReadyListeners = new CopyOnWriteArrayList<>();

    /**
     * next is the index of the slot the next digit fills, from 0 up to numberOfDigits.
     */
    private int next = 0;
    /**
     * currentValue holds the entered digits, each weighted by its position.
     */
    private int currentValue = 0;

    public PincodeControl(int numberOfDigits) {
        super();
        this.numberOfDigits = numberOfDigits;
        BoxLayout boxLayout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
        setLayout(boxLayout);
        display = new PinCodeDisplay(numberOfDigits);
        add(display);
        PinCodeNumPad numPad = new PinCodeNumPad();
        add(numPad);
        numPad.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                if (DEL_CMD.equals(cmd)) {
                    del();
                } else {
                    // Every command other than DEL_CMD is a single digit, "0" to "9".
                    int digit = Integer.parseInt(cmd);
                    nextDigit(digit);
                }
            }
        });
    }

    public void addValueReadyListener(Consumer<Integer> listener) {
        valueReadyListeners.add(listener);
    }

    private void del() {
        if (next <= 0) {
            return;
        }
        next--;
        display.clearDigitAt(next);
        // The entry at next and every position after it are truncated. For 4 digits with 1,2,3
        // entered (1230, next 3), next becomes 2, p is 100, and the value becomes 1200.
        int p =  (int) Math.pow(10, numberOfDigits-next);
        currentValue = (currentValue / p) * p;
    }

    private void nextDigit(int v) {
        // Once all slots are filled, further digits are ignored.
        if (next >= numberOfDigits) {
            return;
        }
        display.showDigitAt(next, v);
        // The digit is weighted by 10^(numberOfDigits-next-1), so the first of 4 digits, 7, adds
        // 7000. The double result is narrowed back to int by the compound assignment.
        currentValue += Math.pow(10, (numberOfDigits-next-1)) * v;
        // Listeners fire while filling the last slot, before next advances. Leading zeros are
        // lost, so the entry 0042 reports 42.
        if (next == numberOfDigits-1) {
            for (Consumer<Integer> l: valueReadyListeners) {
                l.accept(currentValue);
            }
        }
        next++;
    }

    /**
     * Clears the cursor, the value and every label, so a new PIN can be entered.
     */
    public void resetValue() {
        next = 0;
        currentValue = 0;
        display.clear();
    }

    /**
     * Holds one label per digit slot. The labels are addressed by index by the outer control.
     */
    private static class PinCodeDisplay extends JPanel {

        private final static String EMPTY = "";

        private final int numberOfDigits;

        private List<JLabel> digitComps;

        public PinCodeDisplay(int numberOfDigits) {
            super();
            this.numberOfDigits = numberOfDigits;
            initComponents();
        }

        private void initComponents() {
            digitComps = new ArrayList<>();
            JLabel label;
            for (int i = 0; i < numberOfDigits; i++) {
                label = new JLabel();
                label.setBackground(new Color(51, 51, 51));
                label.setFont(new Font("Lucida Grande", Font.BOLD, 24));
                label.setForeground(new Color(172, 202, 224));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setOpaque(true);
                label.setPreferredSize(new Dimension(30, 70));
                digitComps.add(label);
                add(label);
            }
        }

        public void clearDigitAt(int idx) {
            digitComps.get(idx).setText(EMPTY);
        }

        public void showDigitAt(int idx, int v) {
            digitComps.get(idx).setText(String.valueOf(v));
        }

        public void clear() {
            for (JLabel d: digitComps) {
                d.setText(EMPTY);
            }
        }
    }

    /**
     * Holds digit buttons 1 to 9, then 0, then a delete button, all in a centered flow layout.
     */
    private static class PinCodeNumPad extends JPanel {

        private List<JButton> buttons;

        public PinCodeNumPad() {
            setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
            initComponents();
        }

        private void initComponents() {
            Dimension preferredSize = new Dimension(64, 64);
            // Buttons are smaller on the G3 generation.
            if (GenerationProvider.Generation.G3.equals(GenerationProvider.get())) {
                preferredSize = new Dimension(50, 50);
            }
            buttons = new ArrayList<>();
            String cmd;
            String txt;
            // For n from 1 to 10, n%10 gives the digits 1 to 9 and then 0. n=11 becomes the delete
            // button with its own label.
            for (int n=1; n<12; n++) {
                cmd = n>10 ? DEL_CMD : String.valueOf(n%10);
                txt = n>10 ? "\u232B" : String.valueOf(n%10);
                JButton b = new JButton();
                b.setActionCommand(cmd);
                b.setText(txt);
                b.setPreferredSize(preferredSize);
                buttons.add(b);
                add(b);
            }
        }

        /**
         * Every button shares the same listener, which tells them apart by action command.
         */
        public void addActionListener(ActionListener listener) {
            for (JButton b: buttons) {
                b.addActionListener(listener);
            }
        }
    }

    /**
     * Demo showing a four-digit control in a frame. It prints each completed value.
     */
    public static void main(String args[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                PincodeControl pincodeControl = new PincodeControl(4);
                pincodeControl.addValueReadyListener(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer v) {
                        System.out.println("Value accepted: " + v);
                    }
                });
                frame.add(pincodeControl, BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
