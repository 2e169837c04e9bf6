/*
 * The end of pdfviewer.dep.mjs, after pdf.js has set globalThis.pdfjsLib: the worker of pdf.js is the combined file
 * pdfviewer.worker.mjs beside this one. Then the viewer of pdfviewer.app.js starts.
 */
pdfjsLib.GlobalWorkerOptions.workerSrc = new URL( 'pdfviewer.worker.mjs', import.meta.url ).href;
PDFViewerController.start();
