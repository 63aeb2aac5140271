/**
 * The order of paths fixes the sound indices. The first getMusicCount entries are music.
 */
public interface SoundPaths { 

    // A path may omit its extension; SoundLoader then probes for an existing file.
    // An extension may also be given explicitly.
    // Extensions are mapped to MIME types in the class SoundLoader in this order:
    // (.mid, .wav, .qcp, .mmf, .amr)
    
    public final static String [] soundPaths = {
        
         "/theme",
         "/thud",
         "/explosion",
         "/hulk_grunt",
         "/punch",
         "/hulk_transform",
         "/take_hit",
        
         "/electric_zap",
    };    
}
