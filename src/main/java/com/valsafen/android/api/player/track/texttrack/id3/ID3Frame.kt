package com.valsafen.android.api.player.track.texttrack.id3

import com.valsafen.android.internal.id3.YospaceId3Utils

/**
 * Subclasses check their id in init and throw IllegalArgumentException when it is not one they
 * allow.
 */
abstract class ID3Frame(val id: String) {

  /*
  * Text information frame.

  Frame id: starts with 'T', three or four characters long.
  Encoding            $xx
  Description         <text string according to encoding> $00 (00)
  Value               <text string according to encoding>
  */
  class Text(id: String, val description: String?, val text: String) : ID3Frame(id){
    init {
      // Three-character ids (ID3v2.2) and four-character ids (ID3v2.3/2.4) are both accepted. The
      // id must begin with 'T'.
      require(id.length == 3 || id.length == 4)
      require(id.startsWith('T'))
    }
  }

  /*
  * URL link frame.

  Frame id: starts with 'W', three or four characters long.
  Encoding                $xx
  Description             <text string according to encoding> $00 (00)
  URL                     <text string>
  */
  class Url(id: String, val description: String?, val url: String) : ID3Frame(id){
    init {
      // Same length rule as Text, but the id must begin with 'W'.
      require(id.length == 3 || id.length == 4)
      require(id.startsWith('W'))
    }
  }

  /*
  * Text information frames
  * Frame size                $xx xx xx
  * Text encoding             $xx
  * Information               <text string(s) according to encoding>
  */
  //The Text Frame already covers all other text frames.

  /*
  * Language           "TLAN"
  * Supported by the Text Frame
  */

  /*
  * Length             "TLEN"
  * Supported by the Text Frame
  */


  /*
  * URL link frames
  * Supported by the URL Frame
  */

  /*
  Attached picture   "APIC" or "PIC"
  Frame size        $xx xx xx
  Encoding          $xx
  MIME type         <text string> $00
  Picture type      $xx
  Description       <text string according to encoding> $00 (00)
  Picture data      <binary data>
  */
  class AttachedPicture(
    id: String = "APIC",
    val mimeType: String,
    val pictureType: Byte,
    val description: String,
    val data: ByteArray
  ) : ID3Frame(id) {

    // With the "-->" MIME type the data holds a URL to the picture.
    val url: String?
      get() {
        // Only the exact MIME type "-->" makes data a URL. decodeToString reads it as UTF-8 and
        // replaces malformed bytes rather than failing. Any other MIME type gives null.
        return if (mimeType == "-->") {
          data.decodeToString()
        } else null
      }

    init {
      // "PIC" is the three-character form of "APIC". Any other id throws.
      require(id == "APIC" || id == "PIC")
    }
  }

/*
   Comments   "COMM" or "COM"

     Encoding                  $xx
     Language                  $xx xx xx
     Short content descrip.    <text string according to encoding> $00 (00)
     The actual text           <full text string according to encoding>
 */
  class Comments(
    id: String = "COMM",
    val language: String,
    val description: String,
    val text: String
  ) : ID3Frame(id) {
    init {
      // Only "COMM" or its three-character form "COM" is allowed.
      require(id == "COMM" || id == "COM")
    }
  }


/*
   General encapsulated object   "GEOB" or "GEO"

     Text encoding          $xx
     MIME type              <text string> $00
     Filename               <text string according to encoding> $00 (00)
     Content description    <text string according to encoding> $00 (00)
     Encapsulated object    <binary data>
 */
  class GeneralEncapsulatedObject(
    id: String = "GEOB",
    val mimeType: String,
    val fileName: String,
    val description: String,
    val data: ByteArray
  ) : ID3Frame(id) {
    init {
      // Only "GEOB" or its three-character form "GEO" is allowed.
      require(id == "GEOB" || id == "GEO")
    }
  }


  /**
   * No id check, so any frame without its own class can be kept here as raw bytes.
   */
  class Unknown(
    id: String,
    val data: ByteArray,
  ) : ID3Frame(id)

/*
   Private frame   "PRIV"

     Owner identifier       <text string> $00
     The private data       <binary data>
 */
  class Private(val ownerIdentifier: String, val data: ByteArray) : ID3Frame("PRIV")


/*
  Table of contents   "CTOC"

  Element ID                <text string> $00
  Flags                      %xx  (top level bit, ordered bit)
  Entry count                $xx
  Child element ID<s>        <string(s)> $00
  Sub-frames                 [<Sub-frames>]
   */
  class ChapterToc(
    val elementId: String,
    val isTopLevel: Boolean,
    val isOrdered: Boolean,
    val children: List<String>,
    val subFrames: List<ID3Frame>
  ) : ID3Frame("CTOC")

/*
   Chapter frame   "CHAP"

   Element ID                <text string> $00
   Start time                $xx xx xx xx
   End time                  $xx xx xx xx
   Start offset              $xx xx xx xx
   End offset                $xx xx xx xx
   (Sub-frames                 <Sub-frames>)
*/
  class Chapter(
    val elementId: String,
    val startTimeMs: Int,
    val endTimeMs: Int,
    val startOffset: Long?,
    val endOffset: Long?,
    val subFrames: List<ID3Frame>
  ) : ID3Frame("CHAP")


  /*
  * Yospace frame
   */
  class Yospace(id: String, val text: String) : ID3Frame(id) {
    init {
      // Whether the id is valid is decided entirely by YospaceId3Utils. A rejected id throws
      // IllegalArgumentException.
      require(YospaceId3Utils.isYospaceId3Id(id))
    }
  }

}
