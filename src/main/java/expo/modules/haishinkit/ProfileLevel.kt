/*
 * Pairs each H264 profile-and-level string with the matching Android
 * MediaCodecInfo.CodecProfileLevel profile and level constants, so one entry holds both the text
 * form and the two integers for MediaCodec. Each of the three profiles lists the same eight
 * levels, 3.1 through 5.2.
 */
package expo.modules.haishinkit

import android.media.MediaCodecInfo

// Maps profileLevel string for video encoding
enum class ProfileLevel(
  val rawValue: String,
  val profile: Int,
  val level: Int
) {
  // Baseline profile
  h264Baseline31("H264_Baseline_3_1", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31),
  /**
   * rawValue follows H264_<profile>_<major>_<minor>, so 3_2 here stands for level 3.2.
   */
  h264Baseline32("H264_Baseline_3_2", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel32),
  /**
   * The 4_0 string takes AVCLevel4 because the level constant for 4.0 has no trailing zero; the
   * 5_0 entry does the same with AVCLevel5.
   */
  h264Baseline40("H264_Baseline_4_0", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel4),
  h264Baseline41("H264_Baseline_4_1", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel41),
  h264Baseline42("H264_Baseline_4_2", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel42),
  h264Baseline50("H264_Baseline_5_0", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel5),
  h264Baseline51("H264_Baseline_5_1", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel51),
  h264Baseline52("H264_Baseline_5_2", MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel52),

  // Main profile
  h264Main31("H264_Main_3_1", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel31),
  h264Main32("H264_Main_3_2", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel32),
  /**
   * Main entries differ from the Baseline ones only in the profile constant and the middle word of
   * rawValue; the level constants are the same.
   */
  h264Main40("H264_Main_4_0", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel4),
  h264Main41("H264_Main_4_1", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel41),
  h264Main42("H264_Main_4_2", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel42),
  h264Main50("H264_Main_5_0", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel5),
  h264Main51("H264_Main_5_1", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel51),
  h264Main52("H264_Main_5_2", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel52),

  // High profile
  h264High31("H264_High_3_1", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel31),
  h264High32("H264_High_3_2", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel32),
  /**
   * High follows the same pattern, so the 4_0 and 5_0 entries again use AVCLevel4 and AVCLevel5.
   */
  h264High40("H264_High_4_0", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel4),
  h264High41("H264_High_4_1", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel41),
  h264High42("H264_High_4_2", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42),
  h264High50("H264_High_5_0", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel5),
  h264High51("H264_High_5_1", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel51),
  /**
   * Level 5.2 is the highest level listed for any profile, and no profile has an entry below 3.1.
   */
  h264High52("H264_High_5_2", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel52)
}
