/*
 * Maps each numeric record type to a Type object that holds its number, its name and, for some
 * types, the class that reads it. Each public constant is built by t(), which also stores it in
 * BY_ID under its number; the static block then attaches reading classes to some of those
 * constants through h(). recordName and recordHandlingClass read only BY_ID, so a lookup sees
 * every constant built by t() but only the classes that the static block has set. Java runs static
 * initializers in textual order, so BY_ID must be declared before the first t() call and the
 * static block must come after the last constant.
 */
package org.apache.poi.hslf.record;

import java.util.HashMap;
import java.util.Map;

/**
 * The record types of the slide show stream, with the class that reads each one. A type without a
 * class is read as an unknown record and written back unchanged.
 */
public final class RecordTypes {

    /**
     * A record type: its number, its name and the class that reads it.
     */
    public static final class Type {
        /**
         * The number that BY_ID is keyed on; it is also what the Type is looked up by, so two
         * Types with equal numbers cannot both be found through BY_ID.
         */
        public final int typeID;
        /**
         * Returned by recordName for registered numbers; it is fixed at construction and is not
         * checked against the field name the Type is stored in.
         */
        public final String name;
        /**
         * Stays null unless the static block calls h() for this Type, and recordHandlingClass then
         * returns null for its number. It is private but not final, because it is set after
         * construction by the enclosing class's h(), which may read and write it as a nested
         * member.
         */
        private Class<? extends Record> handlingClass;

        /**
         * Package-private and does not register the Type, so a Type built here directly rather
         * than through t() is never found by a lookup by number.
         */
        Type(int typeID, String name) {
            this.typeID = typeID;
            this.name = name;
        }
    }

    /**
     * Shared by every lookup and filled only during class initialization by t(); nothing in this
     * class removes or changes entries afterwards. It must be declared above the constants, or t()
     * would run while it is still null and throw a NullPointerException.
     */
    private static final Map<Integer, Type> BY_ID = new HashMap<>();

    /**
     * Builds the Type and registers it in one step, so every public constant below is findable by
     * number. HashMap.put replaces an existing entry, so when two calls pass the same number the
     * later Type is the one BY_ID returns; the earlier Type still exists as its field.
     */
    private static Type t(int typeID, String name) {
        Type type = new Type(typeID, name);
        BY_ID.put(typeID, type);
        return type;
    }

    /**
     * Number 0 is registered under the name "Unknown", so recordName(0) returns "Unknown" with no
     * number after it, unlike unregistered numbers. No class is set for it, so
     * recordHandlingClass(0) returns null.
     */
    public static final Type Unknown = t(0, "Unknown");
    public static final Type SubContainerCompleted = t(1, "SubContainerCompleted");
    public static final Type IRRAtom = t(2, "IRRAtom");
    public static final Type PSS = t(3, "PSS");
    public static final Type SubContainerException = t(4, "SubContainerException");
    public static final Type ClientSignal1 = t(6, "ClientSignal1");
    public static final Type ClientSignal2 = t(7, "ClientSignal2");
    public static final Type PowerPointStateInfoAtom = t(10, "PowerPointStateInfoAtom");
    /**
     * The numbers are not contiguous; a gap such as 1012 to 1014 is simply absent from BY_ID, so
     * both lookups treat those numbers as unregistered.
     */
    public static final Type Document = t(1000, "Document");
    public static final Type DocumentAtom = t(1001, "DocumentAtom");
    public static final Type EndDocument = t(1002, "EndDocument");
    public static final Type SlidePersist = t(1003, "SlidePersist");
    public static final Type SlideBase = t(1004, "SlideBase");
    public static final Type SlideBaseAtom = t(1005, "SlideBaseAtom");
    public static final Type Slide = t(1006, "Slide");
    public static final Type SlideAtom = t(1007, "SlideAtom");
    public static final Type Notes = t(1008, "Notes");
    public static final Type NotesAtom = t(1009, "NotesAtom");
    public static final Type Environment = t(1010, "Environment");
    public static final Type SlidePersistAtom = t(1011, "SlidePersistAtom");
    public static final Type SSlideLayoutAtom = t(1015, "SSlideLayoutAtom");
    public static final Type MainMaster = t(1016, "MainMaster");
    public static final Type SSSlideInfoAtom = t(1017, "SSSlideInfoAtom");
    public static final Type SlideViewInfo = t(1018, "SlideViewInfo");
    public static final Type GuideAtom = t(1019, "GuideAtom");
    public static final Type ViewInfo = t(1020, "ViewInfo");
    public static final Type ViewInfoAtom = t(1021, "ViewInfoAtom");
    public static final Type SlideViewInfoAtom = t(1022, "SlideViewInfoAtom");
    public static final Type VBAInfo = t(1023, "VBAInfo");
    public static final Type VBAInfoAtom = t(1024, "VBAInfoAtom");
    public static final Type SSDocInfoAtom = t(1025, "SSDocInfoAtom");
    public static final Type Summary = t(1026, "Summary");
    public static final Type DocRoutingSlip = t(1030, "DocRoutingSlip");
    public static final Type OutlineViewInfo = t(1031, "OutlineViewInfo");
    public static final Type SorterViewInfo = t(1032, "SorterViewInfo");
    public static final Type ExObjList = t(1033, "ExObjList");
    public static final Type ExObjListAtom = t(1034, "ExObjListAtom");
    public static final Type PPDrawingGroup = t(1035, "PPDrawingGroup");
    public static final Type PPDrawing = t(1036, "PPDrawing");
    public static final Type NamedShows = t(1040, "NamedShows");
    public static final Type NamedShow = t(1041, "NamedShow");
    public static final Type NamedShowSlides = t(1042, "NamedShowSlides");
    public static final Type SheetProperties = t(1044, "SheetProperties");
    public static final Type RoundTripCustomTableStyles12Atom = t(1064, "RoundTripCustomTableStyles12Atom");
    public static final Type List = t(2000, "List");
    public static final Type FontCollection = t(2005, "FontCollection");
    public static final Type BookmarkCollection = t(2019, "BookmarkCollection");
    public static final Type SoundCollection = t(2020, "SoundCollection");
    public static final Type SoundCollAtom = t(2021, "SoundCollAtom");
    public static final Type Sound = t(2022, "Sound");
    public static final Type SoundData = t(2023, "SoundData");
    public static final Type BookmarkSeedAtom = t(2025, "BookmarkSeedAtom");
    public static final Type ColorSchemeAtom = t(2032, "ColorSchemeAtom");
    /**
     * Shares 3009 with OEShapeAtom on the next line. Because that call runs later, BY_ID maps 3009
     * to the OEShapeAtom Type, so recordName(3009) gives "OEShapeAtom" and
     * recordHandlingClass(3009) gives the class set for OEShapeAtom.
     */
    public static final Type ExObjRefAtom = t(3009, "ExObjRefAtom");
    public static final Type OEShapeAtom = t(3009, "OEShapeAtom");
    public static final Type OEPlaceholderAtom = t(3011, "OEPlaceholderAtom");
    public static final Type GPointAtom = t(3024, "GPointAtom");
    public static final Type GRatioAtom = t(3031, "GRatioAtom");
    public static final Type OutlineTextRefAtom = t(3998, "OutlineTextRefAtom");
    public static final Type TextHeaderAtom = t(3999, "TextHeaderAtom");
    public static final Type TextCharsAtom = t(4000, "TextCharsAtom");
    public static final Type StyleTextPropAtom = t(4001, "StyleTextPropAtom");
    public static final Type BaseTextPropAtom = t(4002, "BaseTextPropAtom");
    public static final Type TxMasterStyleAtom = t(4003, "TxMasterStyleAtom");
    public static final Type TxCFStyleAtom = t(4004, "TxCFStyleAtom");
    public static final Type TxPFStyleAtom = t(4005, "TxPFStyleAtom");
    public static final Type TextRulerAtom = t(4006, "TextRulerAtom");
    public static final Type TextBookmarkAtom = t(4007, "TextBookmarkAtom");
    public static final Type TextBytesAtom = t(4008, "TextBytesAtom");
    public static final Type TxSIStyleAtom = t(4009, "TxSIStyleAtom");
    public static final Type TextSpecInfoAtom = t(4010, "TextSpecInfoAtom");
    public static final Type DefaultRulerAtom = t(4011, "DefaultRulerAtom");
    public static final Type StyleTextProp9Atom = t(4012, "StyleTextProp9Atom");
    public static final Type FontEntityAtom = t(4023, "FontEntityAtom");
    public static final Type FontEmbeddedData = t(4024, "FontEmbeddedData");
    public static final Type CString = t(4026, "CString");
    public static final Type MetaFile = t(4033, "MetaFile");
    public static final Type ExOleObjAtom = t(4035, "ExOleObjAtom");
    public static final Type SrKinsoku = t(4040, "SrKinsoku");
    public static final Type HandOut = t(4041, "HandOut");
    public static final Type ExEmbed = t(4044, "ExEmbed");
    public static final Type ExEmbedAtom = t(4045, "ExEmbedAtom");
    public static final Type ExLink = t(4046, "ExLink");
    public static final Type BookmarkEntityAtom = t(4048, "BookmarkEntityAtom");
    public static final Type ExLinkAtom = t(4049, "ExLinkAtom");
    public static final Type SrKinsokuAtom = t(4050, "SrKinsokuAtom");
    public static final Type ExHyperlinkAtom = t(4051, "ExHyperlinkAtom");
    public static final Type ExHyperlink = t(4055, "ExHyperlink");
    public static final Type SlideNumberMCAtom = t(4056, "SlideNumberMCAtom");
    public static final Type HeadersFooters = t(4057, "HeadersFooters");
    public static final Type HeadersFootersAtom = t(4058, "HeadersFootersAtom");
    public static final Type TxInteractiveInfoAtom = t(4063, "TxInteractiveInfoAtom");
    public static final Type CharFormatAtom = t(4066, "CharFormatAtom");
    public static final Type ParaFormatAtom = t(4067, "ParaFormatAtom");
    public static final Type RecolorInfoAtom = t(4071, "RecolorInfoAtom");
    public static final Type ExQuickTimeMovie = t(4074, "ExQuickTimeMovie");
    public static final Type ExQuickTimeMovieData = t(4075, "ExQuickTimeMovieData");
    public static final Type ExControl = t(4078, "ExControl");
    public static final Type SlideListWithText = t(4080, "SlideListWithText");
    public static final Type AnimationInfoAtom = t(4081, "AnimationInfoAtom");
    public static final Type InteractiveInfo = t(4082, "InteractiveInfo");
    public static final Type InteractiveInfoAtom = t(4083, "InteractiveInfoAtom");
    public static final Type UserEditAtom = t(4085, "UserEditAtom");
    public static final Type CurrentUserAtom = t(4086, "CurrentUserAtom");
    public static final Type DateTimeMCAtom = t(4087, "DateTimeMCAtom");
    public static final Type GenericDateMCAtom = t(4088, "GenericDateMCAtom");
    public static final Type FooterMCAtom = t(4090, "FooterMCAtom");
    public static final Type ExControlAtom = t(4091, "ExControlAtom");
    public static final Type ExMediaAtom = t(4100, "ExMediaAtom");
    public static final Type ExVideoContainer = t(4101, "ExVideoContainer");
    public static final Type ExAviMovie = t(4102, "ExAviMovie");
    public static final Type ExMCIMovie = t(4103, "ExMCIMovie");
    public static final Type ExMIDIAudio = t(4109, "ExMIDIAudio");
    public static final Type ExCDAudio = t(4110, "ExCDAudio");
    public static final Type ExWAVAudioEmbedded = t(4111, "ExWAVAudioEmbedded");
    public static final Type ExWAVAudioLink = t(4112, "ExWAVAudioLink");
    public static final Type ExOleObjStg = t(4113, "ExOleObjStg");
    public static final Type ExCDAudioAtom = t(4114, "ExCDAudioAtom");
    public static final Type ExWAVAudioEmbeddedAtom = t(4115, "ExWAVAudioEmbeddedAtom");
    public static final Type AnimationInfo = t(4116, "AnimationInfo");
    public static final Type RTFDateTimeMCAtom = t(4117, "RTFDateTimeMCAtom");
    public static final Type ProgTags = t(5000, "ProgTags");
    public static final Type ProgStringTag = t(5001, "ProgStringTag");
    public static final Type ProgBinaryTag = t(5002, "ProgBinaryTag");
    public static final Type BinaryTagData = t(5003, "BinaryTagData");
    public static final Type PrintOptions = t(6000, "PrintOptions");
    public static final Type PersistPtrFullBlock = t(6001, "PersistPtrFullBlock");
    public static final Type PersistPtrIncrementalBlock = t(6002, "PersistPtrIncrementalBlock");
    public static final Type GScalingAtom = t(10001, "GScalingAtom");
    public static final Type GRColorAtom = t(10002, "GRColorAtom");
    public static final Type VisualShapeOrSoundAtom = t(11003, "VisualShapeOrSoundAtom");
    public static final Type HashCode10Atom = t(11008, "HashCode10Atom");
    public static final Type VisualPageAtom = t(11009, "VisualPageAtom");
    public static final Type BuildList = t(11010, "BuildList");
    public static final Type BuildAtom = t(11011, "BuildAtom");
    public static final Type ChartBuild = t(11012, "ChartBuild");
    public static final Type ChartBuildAtom = t(11013, "ChartBuildAtom");
    public static final Type DiagramBuild = t(11014, "DiagramBuild");
    public static final Type DiagramBuildAtom = t(11015, "DiagramBuildAtom");
    public static final Type ParaBuild = t(11016, "ParaBuild");
    public static final Type ParaBuildAtom = t(11017, "ParaBuildAtom");
    public static final Type LevelInfoAtom = t(11018, "LevelInfoAtom");
    public static final Type RoundTripAnimationAtom12Atom = t(11019, "RoundTripAnimationAtom12Atom");
    public static final Type RoundTripAnimationHashAtom12Atom = t(11021, "RoundTripAnimationHashAtom12Atom");
    public static final Type Comment10 = t(12000, "Comment10");
    public static final Type Comment10Atom = t(12001, "Comment10Atom");
    public static final Type CommentIndex10 = t(12004, "CommentIndex10");
    public static final Type CommentIndex10Atom = t(12005, "CommentIndex10Atom");
    public static final Type LinkedShape10Atom = t(12006, "LinkedShape10Atom");
    public static final Type LinkedSlide10Atom = t(12007, "LinkedSlide10Atom");
    public static final Type SlideFlags10Atom = t(12010, "SlideFlags10Atom");
    public static final Type SlideTime10Atom = t(12011, "SlideTime10Atom");
    public static final Type DiffTree10 = t(12012, "DiffTree10");
    public static final Type Diff10 = t(12013, "Diff10");
    public static final Type Diff10Atom = t(12014, "Diff10Atom");
    public static final Type SlideListTableSize10Atom = t(12015, "SlideListTableSize10Atom");
    public static final Type SlideListEntry10Atom = t(12016, "SlideListEntry10Atom");
    public static final Type SlideListTable10 = t(12017, "SlideListTable10");
    public static final Type CryptSession10Container = t(12052, "CryptSession10Container");
    public static final Type FontEmbedFlags10Atom = t(13002, "FontEmbedFlags10Atom");
    public static final Type FilterPrivacyFlags10Atom = t(14000, "FilterPrivacyFlags10Atom");
    public static final Type DocToolbarStates10Atom = t(14001, "DocToolbarStates10Atom");
    public static final Type PhotoAlbumInfo10Atom = t(14002, "PhotoAlbumInfo10Atom");
    public static final Type SmartTagStore11Container = t(14003, "SmartTagStore11Container");
    public static final Type RoundTripSlideSyncInfo12 = t(14100, "RoundTripSlideSyncInfo12");
    public static final Type RoundTripSlideSyncInfoAtom12 = t(14101, "RoundTripSlideSyncInfoAtom12");
    /**
     * The order of declaration does not affect lookups, since BY_ID is keyed by number. For
     * example, the Escher constants at 61440 to 61448 are declared after the 61733 to 61765 range
     * and are still found by their own numbers.
     */
    public static final Type TimeConditionContainer = t(61733, "TimeConditionContainer");
    public static final Type TimeNodeAtom = t(61735, "TimeNodeAtom");
    public static final Type TimeConditionAtom = t(61736, "TimeConditionAtom");
    public static final Type TimeModifierAtom = t(61737, "TimeModifierAtom");
    public static final Type TimeBehaviorContainer = t(61738, "TimeBehaviorContainer");
    public static final Type TimeAnimateBehaviorContainer = t(61739, "TimeAnimateBehaviorContainer");
    public static final Type TimeColorBehaviorContainer = t(61740, "TimeColorBehaviorContainer");
    public static final Type TimeEffectBehaviorContainer = t(61741, "TimeEffectBehaviorContainer");
    public static final Type TimeMotionBehaviorContainer = t(61742, "TimeMotionBehaviorContainer");
    public static final Type TimeRotationBehaviorContainer = t(61743, "TimeRotationBehaviorContainer");
    public static final Type TimeScaleBehaviorContainer = t(61744, "TimeScaleBehaviorContainer");
    public static final Type TimeSetBehaviorContainer = t(61745, "TimeSetBehaviorContainer");
    public static final Type TimeCommandBehaviorContainer = t(61746, "TimeCommandBehaviorContainer");
    public static final Type TimeBehaviorAtom = t(61747, "TimeBehaviorAtom");
    public static final Type TimeAnimateBehaviorAtom = t(61748, "TimeAnimateBehaviorAtom");
    public static final Type TimeColorBehaviorAtom = t(61749, "TimeColorBehaviorAtom");
    public static final Type TimeEffectBehaviorAtom = t(61750, "TimeEffectBehaviorAtom");
    public static final Type TimeMotionBehaviorAtom = t(61751, "TimeMotionBehaviorAtom");
    public static final Type TimeRotationBehaviorAtom = t(61752, "TimeRotationBehaviorAtom");
    public static final Type TimeScaleBehaviorAtom = t(61753, "TimeScaleBehaviorAtom");
    public static final Type TimeSetBehaviorAtom = t(61754, "TimeSetBehaviorAtom");
    public static final Type TimeCommandBehaviorAtom = t(61755, "TimeCommandBehaviorAtom");
    public static final Type TimeClientVisualElement = t(61756, "TimeClientVisualElement");
    public static final Type TimePropertyList = t(61757, "TimePropertyList");
    public static final Type TimeVariantList = t(61758, "TimeVariantList");
    public static final Type TimeAnimationValueList = t(61759, "TimeAnimationValueList");
    public static final Type TimeIterateDataAtom = t(61760, "TimeIterateDataAtom");
    public static final Type TimeSequenceDataAtom = t(61761, "TimeSequenceDataAtom");
    public static final Type TimeVariantAtom = t(61762, "TimeVariantAtom");
    public static final Type TimeAnimationValueAtom = t(61763, "TimeAnimationValueAtom");
    public static final Type ExtTimeNodeContainer = t(61764, "ExtTimeNodeContainer");
    public static final Type SubEffectContainer = t(61765, "SubEffectContainer");
    /**
     * No class is attached to any of these four Escher types below, so recordHandlingClass returns
     * null for 61440, 61442, 61446 and 61448.
     */
    public static final Type EscherDggContainer = t(61440, "EscherDggContainer");
    public static final Type EscherDgg = t(61446, "EscherDgg");
    public static final Type EscherDgContainer = t(61442, "EscherDgContainer");
    public static final Type EscherDg = t(61448, "EscherDg");

    static {
        // The classes that read the records they are named after.
        h(TimeConditionContainer, TimeConditionContainer.class);
        // This block runs after every constant above has been built, so each Type passed to h() is
        // already non-null and already in BY_ID. Moving the block above the constants would make
        // h() dereference null fields.
        h(TimeNodeAtom, TimeNodeAtom.class);
        h(TimeConditionAtom, TimeConditionAtom.class);
        // Only the types named in this block get a class; the rest, such as SlidePersist (1003),
        // keep a null handlingClass.
        h(TimeModifierAtom, cv.class);
        h(TimeBehaviorContainer, TimeBehaviorContainer.class);
        h(TimeAnimateBehaviorContainer, TimeAnimateBehaviorContainer.class);
        h(TimeColorBehaviorContainer, TimeColorBehaviorContainer.class);
        h(TimeEffectBehaviorContainer, ct.class);
        h(TimeMotionBehaviorContainer, cx.class);
        h(TimeRotationBehaviorContainer, RotationBehaviorContainer.class);
        h(TimeScaleBehaviorContainer, ScaleBehaviorContainer.class);
        h(TimeSetBehaviorContainer, SetBehaviorContainer.class);
        h(TimeCommandBehaviorContainer, TimeCommandBehaviorContainer.class);
        h(TimeBehaviorAtom, TimeBehaviorAtom.class);
        h(TimeAnimateBehaviorAtom, TimeAnimateBehaviorAtom.class);
        h(TimeColorBehaviorAtom, TimeColorBehaviorAtom.class);
        h(TimeEffectBehaviorAtom, cs.class);
        h(TimeMotionBehaviorAtom, cw.class);
        h(TimeRotationBehaviorAtom, cz.class);
        h(TimeScaleBehaviorAtom, ScaleBehaviorAtom.class);
        h(TimeSetBehaviorAtom, SetBehaviorAtom.class);
        h(TimeCommandBehaviorAtom, TimeCommandBehaviorAtom.class);
        h(TimeClientVisualElement, TimeClientVisualElement.class);
        h(TimePropertyList, TimePropertyList.class);
        h(TimeVariantList, VariantList.class);
        h(TimeAnimationValueList, TimeAnimationValueList.class);
        h(TimeIterateDataAtom, cu.class);
        h(TimeSequenceDataAtom, SequenceDataAtom.class);
        h(TimeVariantAtom, VariantAtom.class);
        h(TimeAnimationValueAtom, TimeAnimationValueAtom.class);
        h(ExtTimeNodeContainer, cy.class);
        h(TextSpecInfoAtom, TextSpecInfoAtom.class);
        h(TxInteractiveInfoAtom, TxInteractiveInfoAtom.class);
        h(ExObjListAtom, ExObjListAtom.class);
        // Two types map to one class here, and the mapping is many-to-one elsewhere too.
        // recordHandlingClass cannot recover a type from a class, so whatever reads the record
        // cannot learn its type from this table alone.
        h(VisualShapeOrSoundAtom, do_.class);
        h(VisualPageAtom, do_.class);
        h(TextHeaderAtom, TextHeaderAtom.class);
        h(TextRulerAtom, TextRulerAtom.class);
        h(OutlineTextRefAtom, OutlineTextRefAtom.class);
        // Five meta character types below all share MetaCharacterAtom, so a lookup for 4056, 4087,
        // 4088, 4117 or 4090 gives the same class.
        h(SlideNumberMCAtom, MetaCharacterAtom.class);
        h(DateTimeMCAtom, MetaCharacterAtom.class);
        h(GenericDateMCAtom, MetaCharacterAtom.class);
        h(RTFDateTimeMCAtom, MetaCharacterAtom.class);
        h(FooterMCAtom, MetaCharacterAtom.class);
        h(CryptSession10Container, CryptSession10Container.class);
        h(TextCharsAtom, TextCharsAtom.class);
        h(TextBytesAtom, TextBytesAtom.class);
        h(StyleTextPropAtom, StyleTextPropAtom.class);
        h(TxMasterStyleAtom, TxMasterStyleAtom.class);
        h(Document, k.class);
        h(DocumentAtom, l.class);
        h(Environment, Environment.class);
        h(FontCollection, aj.class);
        h(FontEntityAtom, FontEntityAtom.class);
        h(PPDrawingGroup, az.class);
        h(PPDrawing, PPDrawing.class);
        h(Slide, br.class);
        h(SlideAtom, bs.class);
        h(Notes, at.class);
        h(NotesAtom, NotesAtom.class);
        h(MainMaster, as.class);
        h(SlideListWithText, bu.class);
        h(SlidePersistAtom, bw.class);
        // Both persist pointer block types, 6002 and 6001, share one class.
        h(PersistPtrIncrementalBlock, bb.class);
        h(PersistPtrFullBlock, bb.class);
        h(UserEditAtom, dl.class);
        h(ColorSchemeAtom, g.class);
        h(SSSlideInfoAtom, bn.class);
        h(ExObjList, z.class);
        h(ExHyperlink, v.class);
        h(ExHyperlinkAtom, ExHyperlinkAtom.class);
        h(CString, CString.class);
        h(InteractiveInfo, ao.class);
        h(InteractiveInfoAtom, ap.class);
        h(HeadersFooters, am.class);
        h(HeadersFootersAtom, HeadersFootersAtom.class);
        h(OEPlaceholderAtom, av.class);
        h(OEShapeAtom, aw.class);
        h(AnimationInfo, b.class);
        h(AnimationInfoAtom, AnimationInfoAtom.class);
        // List here is the Type constant declared above, not java.util.List. This file imports
        // only HashMap and Map, so the name does not clash.
        h(List, DummyRecordWithChildren.class);
        h(ProgTags, DummyRecordWithChildren.class);
        h(ProgBinaryTag, DummyRecordWithChildren.class);
        h(BinaryTagData, DummyRecordWithChildren.class);
    }

    /**
     * The private constructor means no instances are made; every use goes through the static
     * constants and methods.
     */
    private RecordTypes() {
    }

    /**
     * Sets the class on the Type object itself rather than in BY_ID. This works because BY_ID
     * holds the same object, so a later lookup by number sees the class. Calling it twice for one
     * Type keeps only the last class.
     */
    private static void h(Type type, Class<? extends Record> handlingClass) {
        type.handlingClass = handlingClass;
    }

    /**
     * Returns the registered name, or builds one from the number. For example, 9999 is not
     * registered, so the result is "Unknown9999".
     */
    public static String recordName(int typeID) {
        // The int is boxed to an Integer key, and HashMap compares keys by value, so any int with
        // a registered number finds its Type.
        Type type = BY_ID.get(typeID);
        return type == null ? "Unknown" + typeID : type.name;
    }

    /**
     * The class that reads the type, or null when the type has none.
     */
    public static Class<? extends Record> recordHandlingClass(int typeID) {
        // Returns null in two cases that the caller cannot tell apart: the number is not in BY_ID
        // at all, or it is registered but no class was set for it. For example, 1003
        // (SlidePersist) and 9999 both give null.
        Type type = BY_ID.get(typeID);
        return type == null ? null : type.handlingClass;
    }
}
