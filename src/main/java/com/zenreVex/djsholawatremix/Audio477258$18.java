package com.zenreVex.djsholawatremix;

final class Audio477258$18 implements Runnable {
     final Audio477258 this$0;
     final AudioItem val$item;

      Audio477258$18(final Audio477258 this$0, final AudioItem val$item) {
          this.this$0 = this$0;
                 this.val$item = val$item;
             
     }

     @Override
     public void run() {
             // Fallback when there are no track details. Every field except title and description
             // is blanked, then dialog 2 opens as in the listener path.
             this$0.removeDialog(3);
             this$0.infoTask = null;
             this$0.pendingItem = null;
             this$0.trackInfoTitle = this.val$item.title;
             this$0.trackInfoArtist = "";
             this$0.trackInfoAlbum = "";
             this$0.trackInfoYear = "";
             this$0.trackInfoShoutcast = "";
             this$0.trackInfoDescription = this.val$item.description;
             this$0.trackInfoScrollY = 0;
             this$0.showingTrackInfo = true;
             this$0.showDialog(2);
         }
 }
