/* Stand-in for the vendor's codec libraries libDVBCodec and libDVBCodec34, built into both:
   MainActivity only loads them; the stand-in renderer views in java/ decode nothing. */
