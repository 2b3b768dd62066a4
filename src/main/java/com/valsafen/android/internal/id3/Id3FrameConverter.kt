/*
 * Converts Media3 ID3 frames into the player API's ID3Frame types. toTheo picks a converter by
 * frame class, and the chapter and table-of-contents converters call toTheo again on their
 * sub-frames, so nested frames convert recursively. Frames with no counterpart become null and are
 * dropped from sub-frame lists.
 */
package com.valsafen.android.internal.id3

import androidx.media3.common.C
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.ChapterFrame
import androidx.media3.extractor.metadata.id3.ChapterTocFrame
import androidx.media3.extractor.metadata.id3.CommentFrame
import androidx.media3.extractor.metadata.id3.GeobFrame
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.metadata.id3.InternalFrame
import androidx.media3.extractor.metadata.id3.MlltFrame
import androidx.media3.extractor.metadata.id3.PrivFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.yospace.YospaceId3Utils

/**
 * The payload bytes are decoded as UTF-8, with malformed sequences replaced.
 */
fun BinaryFrame.toYospaceFrame() = ID3Frame.Yospace(id, data.decodeToString())

fun Id3Frame.toTheo(): ID3Frame? {
    val frame = this
    // Binary frames that pass the Yospace id check become text Yospace frames, and other binary
    // frames keep their raw bytes as Unknown; internal frames, MLLT frames and any other class
    // give null.
    return when (frame) {
        is ApicFrame -> frame.toAttachedPicture()
        is BinaryFrame -> if (YospaceId3Utils.isYospaceId3Id(frame.id)) frame.toYospaceFrame() else frame.toUnknown()
        is ChapterFrame -> frame.toChapter()
        is ChapterTocFrame -> frame.toChapterToc()
        is CommentFrame -> frame.toComments()
        is GeobFrame -> frame.toGeneralEncapsulatedObject()
        is InternalFrame -> null
        is MlltFrame -> null
        is PrivFrame -> frame.toPrivate()
        is TextInformationFrame -> frame.toText()
        is UrlLinkFrame -> frame.toUrl()
        else -> null
    }
}

fun ApicFrame.toAttachedPicture(): ID3Frame.AttachedPicture {
    // A null description becomes an empty string, and the picture type is narrowed to a byte.
    return ID3Frame.AttachedPicture(
        id,
        mimeType,
        pictureType.toByte(),
        description ?: "",
        pictureData
    )
}

fun ChapterFrame.toChapter(): ID3Frame.Chapter {
    val theoSubFrames = ArrayList<ID3Frame>()
    for (i in 0 until subFrameCount) {
        val subFrame = getSubFrame(i)
        // Sub-frames that convert to null are skipped, so the list can be shorter than
        // subFrameCount.
        subFrame.toTheo()?.apply { theoSubFrames.add(this) }
    }
    // Offsets equal to C.POSITION_UNSET become null, so callers see a missing offset rather than
    // the sentinel.
    return ID3Frame.Chapter(
        chapterId,
        startTimeMs,
        endTimeMs,
        startOffset.takeUnless { it == C.POSITION_UNSET.toLong() },
        endOffset.takeUnless { it == C.POSITION_UNSET.toLong() },
        theoSubFrames
    )
}

fun ChapterTocFrame.toChapterToc(): ID3Frame.ChapterToc {
    val theoSubFrames = ArrayList<ID3Frame>()
    for (i in 0 until subFrameCount) {
        val subFrame = getSubFrame(i)
        subFrame.toTheo()?.apply { theoSubFrames.add(this) }
    }
    // children is copied into a List.
    return ID3Frame.ChapterToc(
        elementId,
        isRoot,
        isOrdered,
        children.toList(),
        theoSubFrames
    )
}

fun BinaryFrame.toUnknown(): ID3Frame.Unknown {
    return ID3Frame.Unknown(
        id,
        data
    )
}

fun CommentFrame.toComments(): ID3Frame.Comments {
    return ID3Frame.Comments(
        id,
        language,
        description,
        text
    )
}

fun GeobFrame.toGeneralEncapsulatedObject(): ID3Frame.GeneralEncapsulatedObject {
    return ID3Frame.GeneralEncapsulatedObject(
        id,
        mimeType,
        filename,
        description,
        data
    )
}

fun PrivFrame.toPrivate(): ID3Frame.Private {
    return ID3Frame.Private(
        owner,
        privateData
    )
}

fun TextInformationFrame.toText(): ID3Frame.Text {
    // Only the first of the frame's values is passed on.
    return ID3Frame.Text(
        id,
        description,
        values[0]
    )
}

fun UrlLinkFrame.toUrl(): ID3Frame.Url {
    return ID3Frame.Url(
        id,
        description,
        url
    )
}
