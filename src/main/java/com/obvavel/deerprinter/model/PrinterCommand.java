/*
 * Enumerates the three printer command languages: ESC, TSC and CPCL.
 */
package com.obvavel.deerprinter.model;

public enum PrinterCommand {
    ESC,
    TSC,
    CPCL
}
