[playlist]
File1=more/tone_c.wav
Title1=Tone C (523 Hz)
Length1=1
File2=more/tone_e.wav
Title2=Tone E (659 Hz)
Length2=1
NumberOfEntries=2
Version=2
