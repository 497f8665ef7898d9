package com.zenreVex.djsholawatremix;

import android.widget.Toast;

final class Audio477258$19 implements Runnable {
        final Audio477258 this$0;

          Audio477258$19(final Audio477258 this$0) {
          this.this$0 = this$0;
                    
             
        }

        @Override
        public void run() {
                this$0.removeDialog(3);
                // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the failure message appears.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
            }
    }
