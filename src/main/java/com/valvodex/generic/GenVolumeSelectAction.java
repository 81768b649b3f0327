package com.valvodex.generic;

/**
 * What a volume list or info screen asks its host to do with a volume.
 */
public enum GenVolumeSelectAction {
    /**
     * GenVolumesListFragmentContainer handles every action except Purchase and Download, which
     * reach its default.
     */
    Open, Synchronize, Purchase, Download, Unarchive, Archive, ToggleWish, Reset
}
