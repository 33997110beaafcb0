/*
 * Describes a piece of text to print, with optional settings for font size, justification,
 * absolute position, row spacing and feed. Most constructors chain to the no-argument one for
 * defaults, and each setter returns this so settings can be chained, as in new
 * EscPrintCommand(text).setJustification(j).setBarCode(true).
 */
package com.obvavel.deerprinter.model;

import com.printer.command.EscCommand;

public class EscPrintCommand {
    /* 打印文本*/
    private String text;

    /* 设置字体大小 */
    private Integer fontSize;

    /* 设置是否为一行 */
    private boolean singleLine;

    /* 设置是否为打印条码 */
    private boolean barCode;

    private EscCommand.JUSTIFICATION justification;

    /* 设置打印位置 */
    private Short setAbsolutePrintPosition;

    /* 设置打印行间距 */
    private Byte rowSpace;

    /* 走纸 */
    private Byte printAndFeed;

    /**
     * Defaults are singleLine true and barCode false; the boxed fields stay null until given.
     */
    public EscPrintCommand() {
        this.singleLine = true;
        this.barCode = false;
    }

    public EscPrintCommand(String text) {
        this();
        this.text = text;
    }

    /**
     * The int parameter autoboxes, so this constructor and the next one never leave fontSize null.
     */
    public EscPrintCommand(String text, int fontSize) {
        this();
        this.text = text;
        this.fontSize = fontSize;
        this.singleLine = true;
    }

    public EscPrintCommand(String text, int fontSize, boolean singleLine) {
        this();
        this.text = text;
        this.fontSize = fontSize;
        this.singleLine = singleLine;
    }

    /**
     * Takes a boxed Integer, so a null fontSize passes through unchanged, unlike the int
     * overloads.
     */
    public EscPrintCommand(String text, Integer fontSize, boolean singleLine, boolean barCode) {
        this();
        this.text = text;
        this.fontSize = fontSize;
        this.singleLine = singleLine;
        this.barCode = barCode;
    }

    /**
     * Does not call this(), but every field is set from an argument, so no default is needed; null
     * is accepted for each boxed argument.
     */
    public EscPrintCommand(String text, Integer fontSize, boolean singleLine, boolean barCode, EscCommand.JUSTIFICATION justification, Short setAbsolutePrintPosition, Byte rowSpace, Byte printAndFeed) {
        this.text = text;
        this.fontSize = fontSize;
        this.singleLine = singleLine;
        this.barCode = barCode;
        this.justification = justification;
        this.setAbsolutePrintPosition = setAbsolutePrintPosition;
        this.rowSpace = rowSpace;
        this.printAndFeed = printAndFeed;
    }

    public String getText() {
        return text;
    }

    public EscPrintCommand setText(String text) {
        this.text = text;
        return this;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public EscPrintCommand setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public EscPrintCommand setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        return this;
    }

    public boolean isBarCode() {
        return barCode;
    }

    public EscPrintCommand setBarCode(boolean barCode) {
        this.barCode = barCode;
        return this;
    }

    public EscCommand.JUSTIFICATION getJustification() {
        return justification;
    }

    public EscPrintCommand setJustification(EscCommand.JUSTIFICATION justification) {
        this.justification = justification;
        return this;
    }

    public Short getSetAbsolutePrintPosition() {
        return setAbsolutePrintPosition;
    }

    public EscPrintCommand setSetAbsolutePrintPosition(Short setAbsolutePrintPosition) {
        this.setAbsolutePrintPosition = setAbsolutePrintPosition;
        return this;
    }

    public Byte getRowSpace() {
        return rowSpace;
    }

    /**
     * rowSpace and printAndFeed are Byte, so their values range from -128 to 127, and an int
     * literal needs a (byte) cast.
     */
    public EscPrintCommand setRowSpace(Byte rowSpace) {
        this.rowSpace = rowSpace;
        return this;
    }

    public Byte getPrintAndFeed() {
        return printAndFeed;
    }

    public EscPrintCommand setPrintAndFeed(Byte printAndFeed) {
        this.printAndFeed = printAndFeed;
        return this;
    }
}
