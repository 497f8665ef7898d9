package com.zenreVex.djsholawatremix;

/**
 * Handles metadata results for a single AudioItem shown in the track-info dialog.
 */
final class Audio477258$16 implements MetadataFetchTask.Callback {
         final Audio477258 this$0;
         final AudioItem val$item;

          Audio477258$16(final Audio477258 this$0, final AudioItem val$item) {
          this.this$0 = this$0;
                     this.val$item = val$item;
             
         }

         @Override
         public void onMetadata(final ShoutcastInfo shoutcastInfo) {
                 this$0.showShoutcastInfo(this.val$item, shoutcastInfo);
                     
             }

         @Override
         public void onError(final String lastBadHtml, final int n) {
                 // Only fetch error codes -3 and -1 store the stream address in lastBadHtml. Any
                 // other code leaves the earlier value as it is.
                 if (n != -3 && n != -1) {
                         return;
                     }
                 this$0.lastBadHtml = lastBadHtml;
                     
             }
     }
