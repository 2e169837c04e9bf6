/*
 * Stand-in for the PDF export settings of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.renderer.pdf;

/**
 * The settings of the PDF export, the defaults only.
 */
public class PDFConfig
{
}
