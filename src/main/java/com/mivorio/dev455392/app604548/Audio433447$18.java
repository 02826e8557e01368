package com.mivorio.dev455392.app604548;

final class Audio433447$18 implements Runnable {
    final Audio433447 owner;
    final AudioItem item;

    Audio433447$18(Audio433447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
		Audio433447.access$5300(owner);
		Audio433447.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio433447.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
