/*
 * Reports the client's version, either as a bare number or as a full build listing. getVersion
 * returns the single version constant. main prints that constant, or, when its first argument is
 * "-v", prints a header and then calls getBuildVersion. getBuildVersion writes a fixed block of
 * build details and then one version/date/tag block for each class name it lists. Every printed
 * value is a literal in this class and the class keeps no state beyond the constant, so the
 * methods can be called in any order and any number of times.
 */
package com.gardatro;

/**
 * Has only static members and declares no constructor, so the implicit public no-argument
 * constructor creates instances that hold nothing. All use goes through the static methods.
 */
public class Version 
{
   /**
    * Feeds getVersion and the plain output of main. Because it is private, code outside reaches it
    * only through getVersion. The -v listing does not read it: getBuildVersion prints its own
    * literal. A new number therefore has to be written in both places for the two outputs to
    * agree.
    */
   private static final String VERSION = "4.2.0.3";   

   /**
    * Returns the same string literal on every call. String is immutable and the field is final, so
    * no caller can change what a later caller sees.
    */
   public static String getVersion()
   {
      return VERSION;
   }

   // With "-v" prints the full build info, otherwise only the version number
   public static void main(String[] args)
   {
      // Checking the length first stops args[0] from throwing ArrayIndexOutOfBoundsException when
      // the program runs with no arguments. Calling equals on the literal means a null first
      // element just falls to the else branch. The match is exact and case-sensitive, and only the
      // first argument is tested. "-v" gives the full report, while "-V", "--version" or "x -v"
      // each print the bare number, and any further arguments are ignored.
      if (args.length > 0 && "-v".equals(args[0]))
      {
         // The header text is 30 characters long, the same as the 30 dashes on the next line, so
         // the dashes underline it exactly. If the wording changes, change the dash count with it.
         System.out.println("SK Java Client - Version Info:");
         // The embedded newline ends the dash line, and println then ends an empty line, so one
         // blank line comes before the build details. println writes the platform line separator,
         // but the embedded character is always a bare line feed. Where the separator is carriage
         // return plus line feed, the output therefore mixes both kinds of line ending.
         System.out.println("------------------------------\n");
         
         // Called only on this branch, so the long listing never appears when main runs with no
         // arguments or with any first argument other than "-v".
         getBuildVersion();
      }
      else
      {
         // Prints the number alone on one line with no label or header. A script can capture
         // standard output and use it directly as the version string without any parsing.
         System.out.println(getVersion());
      }
   }
   
   // Prints the build details and the revision of each class
   private static void getBuildVersion() 
   {
      // Writes only to standard output and returns nothing, so its result can be captured only by
      // redirecting System.out. Every value is a literal fixed when the class was compiled; none
      // of it is read from the machine it runs on or from the classes actually loaded. A -v run
      // prints 3 header lines from main, these 5 lines, and 5 lines for each of the 187 class
      // entries below: 3 + 5 + 935 = 943 lines in all.
      System.out.println("Build Date: 2009-11-17 15:21:41");
      System.out.println("Built By: Administrator");
      // A literal, not VERSION or getVersion(), so it stays as written when only the constant
      // changes. Compare it with the constant whenever either one is edited.
      System.out.println("Version: 4.2.0.3");
      System.out.println("Device:  soe_kate_ams");
      // Printed verbatim as a single line, however long, with no splitting, trimming or expansion
      // of the text between the commas.
      System.out.println("Symbols: soe_kate,soe,sonyericsson,filesystem,api_jsr179,api_nokiaui,api_jsr256_sensor,api_jsr229_payment,pim,api_svg,api_jsr172,api_mmapi,api_wma,api_wma11,api_jsr211,api_wma20,api_satsa,api_jsr184,api_jsr180,api_jsr239_opengles,api_jsr238_internationalization,api_cldc11,api_midp21,api_midp20,support_video,se_ams,bytecode,,${project.symbols},,,soe_kate");

      System.out.println("\nAbstractContentServer\n\tversion= 1.33.2.16\n\tdate= Fri Nov  6 19:25:36 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCallbackListener\n\tversion= 1.3.8.2\n\tdate= Mon Oct 12 14:25:46 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nGenericRuntimeException\n\tversion= 1.1\n\tdate= Tue Jun  9 10:28:38 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIContentServer\n\tversion= 1.10.2.6\n\tdate= Fri Nov  6 19:25:36 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nISKML\n\tversion= 1.9.2.10\n\tdate= Thu Nov 12 11:18:03 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nInterpreterOperation\n\tversion= 1.4.2.3\n\tdate= Fri Sep 25 09:58:05 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nNavigateListener\n\tversion= 1.1\n\tdate= Tue Jun  9 13:35:23 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nNavigateNotifier\n\tversion= 1.1\n\tdate= Tue Jun  9 13:35:23 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPlatformFactory\n\tversion= 1.3\n\tdate= Mon Aug 10 12:04:09 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPublicMIDlet\n\tversion= 1.1\n\tdate= Tue Jun  9 10:28:38 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nRuntimeError\n\tversion= 1.2\n\tdate= Fri Jun 19 07:49:23 2009\n\ttag= rel-4-2-0-18-20091117");
      // Entries come out in statement order, not sorted by name; here the HTTP client names follow
      // the runtime-error entry. Moving a statement moves its block in the output, and nothing
      // reorders or removes repeats.
      System.out.println("\nAbstractHttpClient\n\tversion= 1.6.2.5\n\tdate= Wed Nov  4 10:54:29 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIHttpClient\n\tversion= 1.3\n\tdate= Tue Jun  2 12:46:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIHttpProgressListener\n\tversion= 1.4\n\tdate= Wed Jul 22 15:10:52 2009\n\ttag= rel-4-2-0-18-20091117");
      // The list is kept by hand, one statement per class name. A class that should appear or
      // disappear needs a statement added or removed here, because nothing enumerates classes at
      // run time.
      System.out.println("\nConnectorBase\n\tversion= 1.10\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nConnectorController\n\tversion= 1.8.2.1\n\tdate= Fri Sep 18 16:13:12 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nConnectorHttpCallback\n\tversion= 1.9\n\tdate= Wed Jul 22 15:10:18 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nConnectorMessage\n\tversion= 1.4\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nFileConnector\n\tversion= 1.7\n\tdate= Mon Aug  3 14:13:20 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nHttpConnector\n\tversion= 1.10.4.1\n\tdate= Fri Sep 18 16:13:12 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSFreeConnectorController\n\tversion= 1.4\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nLegacySMSConnector\n\tversion= 1.6\n\tdate= Wed Jun 10 12:14:34 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMMSConnector\n\tversion= 1.7\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPoolObject\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSMSConnector\n\tversion= 1.7\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAstConstants\n\tversion= 1.6\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAstNode\n\tversion= 1.3\n\tdate= Tue Jun  9 11:28:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nByteCodeFunctionDef\n\tversion= 1.3\n\tdate= Tue Jul 28 09:03:32 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nByteCodes\n\tversion= 1.9\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBytecodeCompiler\n\tversion= 1.24.2.1\n\tdate= Tue Sep 29 11:51:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBytecodeInterpreter\n\tversion= 1.45.2.7\n\tdate= Fri Nov 13 16:16:41 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBytecodeSerializer\n\tversion= 1.6\n\tdate= Fri Aug 21 12:25:02 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nChannelObject\n\tversion= 1.7.2.1\n\tdate= Fri Sep 11 12:27:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nGenericCollectionImpl\n\tversion= 1.11.2.3\n\tdate= Fri Nov 13 14:53:32 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nICollection\n\tversion= 1.2\n\tdate= Tue Aug 18 12:53:41 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIFunctionHolder\n\tversion= 1.5\n\tdate= Fri Aug 21 12:25:02 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIJSObject\n\tversion= 1.5\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSArray\n\tversion= 1.3\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSFunction\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSInterpreter\n\tversion= 1.8\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSObjectImpl\n\tversion= 1.11\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSOperationList\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSParser\n\tversion= 1.7\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSProgram\n\tversion= 1.20\n\tdate= Fri Aug 21 12:25:02 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSRuntimeException\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSSimulatorImpl\n\tversion= 1.9\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSTokeniser\n\tversion= 1.4\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPVal\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPreProcessingReader\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPreProcessor\n\tversion= 1.4\n\tdate= Thu Jun 11 15:35:51 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nReaderWithBuffer\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nStringObject\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nVarStore\n\tversion= 1.27\n\tdate= Fri Aug 21 12:25:02 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nVariableListener\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nVariableNotifier\n\tversion= 1.4\n\tdate= Thu Jul 23 14:23:27 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nDynamicMetricListener\n\tversion= 1.1\n\tdate= Thu Jul 23 14:23:27 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nDynamicMetricNotifier\n\tversion= 1.1\n\tdate= Thu Jul 23 14:23:27 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nDynamicMetrics\n\tversion= 1.2\n\tdate= Tue Aug  4 16:31:45 2009\n\ttag= rel-4-2-0-18-20091117");
      // Names beginning with Abstract and ending in Service or AppLoader appear here, well before
      // the concrete names with the same endings near the end of the method. They are separate
      // statements, so updating one entry does not touch the other.
      System.out.println("\nAbstractAppLoader\n\tversion= 1.8.2.2\n\tdate= Fri Nov  6 12:49:13 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractContactsManagerService\n\tversion= 1.7\n\tdate= Tue Aug 25 09:53:26 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractDeviceService\n\tversion= 1.17.2.4\n\tdate= Mon Nov  9 16:36:18 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractIdleScreenService\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractMediaPlayerService\n\tversion= 1.7.2.3\n\tdate= Fri Nov  6 19:25:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractQATestService\n\tversion= 1.7\n\tdate= Tue Aug 25 09:53:26 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nChannelManagementService\n\tversion= 1.10.2.2\n\tdate= Tue Nov  3 17:29:58 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nChannelManagementServiceV3\n\tversion= 1.10.2.1\n\tdate= Mon Oct 12 09:30:25 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIService\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nLogService\n\tversion= 1.18.2.1\n\tdate= Mon Oct 12 09:30:25 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSMSService\n\tversion= 1.5\n\tdate= Tue Aug 25 09:53:26 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSyncService\n\tversion= 1.9.2.4\n\tdate= Tue Nov 17 15:18:55 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractMMSHandler\n\tversion= 1.2\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractSmsHandler\n\tversion= 1.2\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIMMSHandler\n\tversion= 1.2\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIMMSListener\n\tversion= 1.1\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nISMSHandler\n\tversion= 1.3\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nISMSListener\n\tversion= 1.3\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMMSMessage\n\tversion= 1.3\n\tdate= Fri Jul 10 14:52:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMMSPart\n\tversion= 1.1\n\tdate= Wed Jun 10 16:12:53 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSMSMessage\n\tversion= 1.1\n\tdate= Wed Jun 10 12:14:34 2009\n\ttag= rel-4-2-0-18-20091117");
      // The user-interface names begin here and run until the image-utility entry. Within the run
      // they are mostly alphabetical, but earlier and later runs start over, so the listing as a
      // whole is not sorted.
      System.out.println("\nAbstractBaseComponent\n\tversion= 1.23.2.7\n\tdate= Thu Nov 12 12:09:41 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractDialogHandler\n\tversion= 1.1\n\tdate= Tue Jun 16 14:55:42 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractFocusableComponent\n\tversion= 1.14.2.4\n\tdate= Thu Nov 12 12:09:41 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractInputField\n\tversion= 1.8.2.2\n\tdate= Tue Oct  6 10:42:01 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractMenuItem\n\tversion= 1.5.2.3\n\tdate= Tue Oct  6 15:15:23 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAnchorListener\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAttributeAnimation\n\tversion= 1.7\n\tdate= Tue Aug 18 09:49:53 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBitmapFont\n\tversion= 1.6\n\tdate= Mon Aug 17 13:01:22 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nButton\n\tversion= 1.14.2.6\n\tdate= Wed Sep 30 11:47:22 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCallbackAdaptor\n\tversion= 1.6\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCanvasDelegate\n\tversion= 1.18.2.8\n\tdate= Thu Nov 12 12:09:41 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCarousel\n\tversion= 1.10.2.2\n\tdate= Fri Oct  2 07:52:10 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nContainer\n\tversion= 1.40.2.20\n\tdate= Fri Nov 13 14:53:32 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nEllipse\n\tversion= 1.4\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nGrid\n\tversion= 1.6\n\tdate= Thu Aug 13 12:20:03 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nICallbackProgressDialog\n\tversion= 1.1\n\tdate= Wed Jun  3 15:02:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nICanvas\n\tversion= 1.3.2.2\n\tdate= Tue Sep 29 08:25:52 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nICommand\n\tversion= 1.4.8.1\n\tdate= Thu Oct 15 07:02:49 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIDialogHandler\n\tversion= 1.4\n\tdate= Tue Jun 16 10:39:58 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIFont\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIGraphics\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIImage\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIProgressDialog\n\tversion= 1.2\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIncluder\n\tversion= 1.10\n\tdate= Fri Aug 21 14:46:29 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nLine\n\tversion= 1.5.2.1\n\tdate= Thu Sep 24 16:02:34 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nList\n\tversion= 1.6.2.2\n\tdate= Fri Oct 16 10:23:59 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPage\n\tversion= 1.16.2.6\n\tdate= Tue Nov  3 17:29:58 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPageCreator\n\tversion= 1.10\n\tdate= Fri Aug 21 14:46:29 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPageSizer\n\tversion= 1.1\n\tdate= Tue Aug  4 16:31:45 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPrimitive\n\tversion= 1.5\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nRectangle\n\tversion= 1.7\n\tdate= Tue Aug 18 12:29:09 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSoftKey\n\tversion= 1.6.2.1\n\tdate= Wed Oct 14 14:55:58 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nStaticImage\n\tversion= 1.7.2.1\n\tdate= Wed Sep 16 10:43:13 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nStaticLabel\n\tversion= 1.12.2.2\n\tdate= Wed Sep  9 10:01:38 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nTicker\n\tversion= 1.5\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nUIConstants\n\tversion= 1.1.8.1\n\tdate= Wed Oct 14 14:55:58 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nUIFactory\n\tversion= 1.4\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nVideoPlayer\n\tversion= 1.7.2.3\n\tdate= Fri Nov  6 19:25:36 2009\n\ttag= rel-4-2-0-18-20091117");
      // Resource, caching and string-handling names start here. Like every block, each is a plain
      // literal, so a typo in a name or version is printed as it stands and never checked against
      // a real class.
      System.out.println("\nAbstractImageUtil\n\tversion= 1.1.2.2\n\tdate= Tue Oct  6 12:58:15 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nAbstractResourceManager\n\tversion= 1.31.2.8\n\tdate= Tue Nov 17 14:45:08 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBMPSaver\n\tversion= 1.1\n\tdate= Wed Jun  3 11:39:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nBufferingInputStream\n\tversion= 1.1\n\tdate= Wed Jun  3 11:39:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCommandFileLine\n\tversion= 1.2\n\tdate= Mon Jul 13 16:38:25 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nFormatDateUtil\n\tversion= 1.2\n\tdate= Mon Jul 27 09:12:27 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIImageUtil\n\tversion= 1.1.8.2\n\tdate= Tue Oct  6 12:58:15 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIResourceConsumer\n\tversion= 1.1\n\tdate= Wed Jun  3 08:03:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIResourceManager\n\tversion= 1.20.4.2\n\tdate= Tue Nov 17 14:45:08 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIResourceManagerListener\n\tversion= 1.1\n\tdate= Wed Jul  8 07:41:48 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIResourceReader\n\tversion= 1.2\n\tdate= Fri Jun 19 07:49:23 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nLanguageMap\n\tversion= 1.4.8.1\n\tdate= Tue Oct 20 13:56:36 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPriorityQueue\n\tversion= 1.1\n\tdate= Wed Jun  3 11:39:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nResourceCache\n\tversion= 1.5\n\tdate= Tue Aug  4 16:31:45 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nResourceDescriptor\n\tversion= 1.4\n\tdate= Mon Jun 22 14:59:16 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nResourceLoader\n\tversion= 1.7.8.1\n\tdate= Tue Oct  6 12:58:15 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nStringCodec\n\tversion= 1.4\n\tdate= Mon Jul 20 12:39:08 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nStringPool\n\tversion= 1.1\n\tdate= Wed Jun  3 11:36:45 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nUpdateListener\n\tversion= 1.7.4.1\n\tdate= Mon Oct 12 15:52:02 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nUpdateManager\n\tversion= 1.27.2.21\n\tdate= Tue Nov 17 15:18:55 2009\n\ttag= rel-4-2-0-18-20091117");
      // The XML parser names follow, in the same five-line layout. The label text "version=",
      // "date=" and "tag=" is repeated inside every literal, so changing a label means editing
      // every statement.
      System.out.println("\nIXMLParser\n\tversion= 1.3\n\tdate= Tue Jun  9 10:28:37 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIXParserHandler\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPushParser\n\tversion= 1.7.2.1\n\tdate= Wed Sep 23 09:33:20 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nXMLParserFactory\n\tversion= 1.8\n\tdate= Fri Aug 21 14:46:29 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nXParser\n\tversion= 1.5.2.1\n\tdate= Mon Sep 21 17:37:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIPackageItem\n\tversion= 1.1\n\tdate= Mon Jul 13 16:38:25 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPackageItemImpl\n\tversion= 1.2\n\tdate= Tue Jul 21 13:07:32 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPackageParser\n\tversion= 1.1\n\tdate= Mon Jul 13 16:38:25 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPackageParserFactory\n\tversion= 1.1\n\tdate= Mon Jul 13 16:38:25 2009\n\ttag= rel-4-2-0-18-20091117");
      // The remaining entries follow the same layout and carry the same shared tag as those above.
      System.out.println("\nIdlescreenClient\n\tversion= 1.4\n\tdate= Mon Aug 24 10:24:10 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMain\n\tversion= 1.3\n\tdate= Mon Aug 24 10:24:10 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nOnOffSettingsMidlet\n\tversion= 1.3\n\tdate= Fri Jun 26 10:31:50 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nCHRequestListener\n\tversion= 1.5\n\tdate= Mon Aug 24 10:24:10 2009\n\ttag= rel-4-2-0-18-20091117");
      // Concrete names such as ContentServer appear here, separately from their Abstract or
      // interface counterparts earlier in the list. Each keeps its own version and date values.
      System.out.println("\nContentServer\n\tversion= 1.17.2.5\n\tdate= Fri Nov  6 19:46:38 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPPlatformFactory\n\tversion= 1.4.2.1\n\tdate= Wed Nov  4 10:25:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nPleaseWaitCanvas\n\tversion= 1.2\n\tdate= Tue Jul 28 09:03:33 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPHttpClientImpl\n\tversion= 1.6.4.6\n\tdate= Thu Nov  5 13:55:34 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nHttpRequest\n\tversion= 1.1\n\tdate= Tue Jun  9 10:20:16 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nHttpResponse\n\tversion= 1.1\n\tdate= Tue Jun  9 10:20:16 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nServerHttpConnection\n\tversion= 1.1\n\tdate= Tue Jun  9 10:20:16 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSocketHttpServer\n\tversion= 1.1\n\tdate= Tue Jun  9 10:20:16 2009\n\ttag= rel-4-2-0-18-20091117");
      // The app-loader names are grouped together here, each with its own version field, whose
      // number of parts ranges from two to four across the list.
      System.out.println("\nCommonAppLoader\n\tversion= 1.2.2.2\n\tdate= Fri Oct 16 10:57:06 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nContactsManagerService\n\tversion= 1.7\n\tdate= Wed Aug 12 11:06:44 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nDeviceService\n\tversion= 1.12.2.1\n\tdate= Tue Nov  3 17:30:24 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nIdleScreenService\n\tversion= 1.4\n\tdate= Tue Jun  9 10:29:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nJSR320AppLoader\n\tversion= 1.2.2.4\n\tdate= Tue Nov  3 09:11:50 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMediaPlayerService\n\tversion= 1.8.2.10\n\tdate= Mon Nov  9 10:47:38 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nNokiaAppLoader\n\tversion= 1.3.2.9\n\tdate= Thu Oct 22 09:46:30 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nQATestService\n\tversion= 1.5\n\tdate= Tue Jun  9 10:29:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nRIMAppLoader\n\tversion= 1.3.2.9\n\tdate= Wed Nov 11 10:55:05 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSEMCAppLoader\n\tversion= 1.3.2.5\n\tdate= Fri Oct 16 10:57:06 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMMSHandler\n\tversion= 1.3\n\tdate= Mon Jul 13 18:56:22 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSMSHandler\n\tversion= 1.2\n\tdate= Fri Jul 10 15:04:03 2009\n\ttag= rel-4-2-0-18-20091117");
      // Dialog and input names in the later group are listed separately from the abstract dialog
      // and input names in the user-interface run above.
      System.out.println("\nCallbackProgressDialog\n\tversion= 1.2\n\tdate= Tue Jun  9 10:29:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nDialogHandler\n\tversion= 1.7.2.1\n\tdate= Tue Nov  3 17:30:24 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nInputField\n\tversion= 1.7.2.2\n\tdate= Tue Oct  6 10:43:56 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPCanvas\n\tversion= 1.12.2.7\n\tdate= Wed Oct 14 15:47:33 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPFont\n\tversion= 1.1\n\tdate= Mon Jun  1 10:46:00 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPGraphics\n\tversion= 1.2\n\tdate= Wed Jul 22 07:03:52 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPImage\n\tversion= 1.2.8.1\n\tdate= Tue Oct  6 12:58:15 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMIDPUIFactory\n\tversion= 1.4\n\tdate= Tue Jun  9 10:29:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMenu\n\tversion= 1.6.2.1\n\tdate= Thu Sep 17 09:29:53 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMenuItem\n\tversion= 1.4\n\tdate= Tue Jun  9 10:29:14 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nProgressDialog\n\tversion= 1.2.8.2\n\tdate= Mon Oct 12 14:25:49 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nSKCommand\n\tversion= 1.8.2.2\n\tdate= Thu Oct 15 07:03:55 2009\n\ttag= rel-4-2-0-18-20091117");
      // The resource-manager names close the list, after the platform user-interface names.
      System.out.println("\nFileResourceManager\n\tversion= 1.13.2.3\n\tdate= Fri Oct 23 13:59:17 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMidpImageUtil\n\tversion= 1.1.8.2\n\tdate= Tue Oct  6 12:58:15 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nMidpResourceManager\n\tversion= 1.1\n\tdate= Wed Aug  5 13:58:07 2009\n\ttag= rel-4-2-0-18-20091117");
      System.out.println("\nRecordStoreManager\n\tversion= 1.9.2.1\n\tdate= Fri Oct 23 13:59:17 2009\n\ttag= rel-4-2-0-18-20091117");
      // Last entry. After it the method returns, so the -v output ends with this block's tag line
      // and the platform line separator, with no closing rule or summary line.
      System.out.println("\nJWSParser\n\tversion= 1.6.2.2\n\tdate= Tue Oct  6 08:28:47 2009\n\ttag= rel-4-2-0-18-20091117");
   }

}
