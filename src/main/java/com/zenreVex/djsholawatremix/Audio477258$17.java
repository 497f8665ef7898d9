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
                Audio477258.updateTrackInfoLabels(this$0);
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
                // applyTrackInfoState runs only after every trackInfo field has been assigned, so
                // it sees this item's values.
                Audio477258.applyTrackInfoState(this$0);
                this$0.showingTrackInfo = true;
                Audio477258.dismissTrackInfoPending(this$0);
                this$0.showDialog(2);
            }
    }
