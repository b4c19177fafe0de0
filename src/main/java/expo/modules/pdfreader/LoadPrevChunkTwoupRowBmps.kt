/*
 * Holds one rendered two-up row for a previous chunk: the left page's index and both bitmaps, the
 * right one null when the row has a single page.
 */
package expo.modules.pdfreader

import android.graphics.Bitmap

class LoadPrevChunkTwoupRowBmps(val leftIdx: Int, val leftBmp: Bitmap, val rightBmp: Bitmap?)
