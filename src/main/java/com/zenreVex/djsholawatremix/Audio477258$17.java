package com.zenreVex.djsholawatremix;

final class Audio477258$17 implements InfoListener {
        final Audio477258 this$0;
        final AudioItem val$item;

          Audio477258$17(final Audio477258 this$0, final AudioItem val$item) {
          this.this$0 = this$0;
                    this.val$item = val$item;
             
        }

        /**
         * A null trackInfo still opens dialog 2. Artist, album and year are blanked so values from
         * an earlier item are not shown.
         */
        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
                this$0.removeDialog(3);
                this$0.infoTask = null;
                this$0.trackInfoTitle = this.val$item.title;
                if (trackInfo != null) {
                        this$0.trackInfoArtist = trackInfo.artist;
                        this$0.trackInfoAlbum = trackInfo.album;
                        this$0.trackInfoYear = trackInfo.year;
                    }
                else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                    }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = this.val$item.description;
                // The scroll position is reset only after every trackInfo field has been assigned.
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.pendingItem = null;
                this$0.showDialog(2);
            }
    }
