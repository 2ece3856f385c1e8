/*
 * Implements Android's Parcelable.Creator for thirty result classes, chosen by the integer type
 * fixed at construction. Both createFromParcel and newArray switch on that value, so type n yields
 * a class from one method and an array of the same class from the other. Any value outside 0 to 28
 * maps to BoolBytesRecord. Seven types are rebuilt by passing one string to a parser, with the
 * parser's checked failure rethrown as RuntimeException. The other twenty-three read headered
 * fields up to an end position, match each field id, hand unmatched ids to a_2.a0, and call a_2.x
 * before constructing the result. Several of them decode nested records through other CREATOR
 * objects, including classes this creator itself builds, so CompositeRecord and MultiFieldRecord
 * are read as trees.
 */
package app.parcel.codec;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.media.session.a_2;

import com.google.android.gms.fido.common.Transport;

import java.util.ArrayList;

import app.parcel.creators.BooleanFlagRecord;
import app.parcel.creators.BooleanRecord;
import app.parcel.creators.BooleanWrapper;
import app.parcel.creators.BooleanWrapperB;
import app.parcel.creators.BooleanWrapperC;
import app.parcel.creators.BlobStringData;
import app.parcel.creators.BoolBytesRecord;
import app.parcel.creators.ByteArrayBundle;
import app.parcel.creators.ByteArrayListWrapper;
import app.parcel.creators.ByteArrayRecord;
import app.parcel.creators.CompositeRecord;
import app.parcel.creators.DecodeFailureException;
import app.parcel.creators.EmptyData;
import app.parcel.creators.IntStringData;
import app.parcel.creators.IntegerRecord;
import app.parcel.creators.LayeredRecord;
import app.parcel.creators.LongWrapper;
import app.parcel.creators.MultiBlobData;
import app.parcel.creators.MultiFieldRecord;
import app.parcel.creators.ParcelableListData;
import app.parcel.creators.ParcelableListRecord;
import app.parcel.creators.ParseExceptionB;
import app.parcel.creators.ParseExceptionC;
import app.parcel.creators.ParseExceptionD;
import app.parcel.creators.ParseFailureException;
import app.parcel.creators.ParsedCodecA;
import app.parcel.creators.ParsedCodecB;
import app.parcel.creators.ParsedCodecC;
import app.parcel.creators.ParsedCodecD;
import app.parcel.creators.ParsedCodecE;
import app.parcel.creators.ParsedTransport;
import app.parcel.creators.QuadStringRecord;
import app.parcel.creators.RecordM;
import app.parcel.creators.RecordS;
import app.parcel.creators.ShortRecord;
import app.parcel.creators.StringPairRecord;
import app.parcel.creators.StringRecord;
import app.parcel.creators.StringTripleRecord;
import app.parcel.creators.StringWrapper;
import app.parcel.creators.TaggedRecord;
import app.parcel.creators.TransportList;
import app.parcel.creators.ValueFormatException;

import bytes.ByteBlob;

/** Creates and sizes the parcelable type selected by {@link #type}. */
public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Chooses the decoded class and never changes after construction, so one instance gives the
     * same class from both methods. Values 0 to 28 each pick their own branch. Every other value,
     * negatives included, falls to the BoolBytesRecord branch in both switches.
     */
    public final int type;

    /**
     * No range check is made: an unexpected value is not rejected but silently selects the default
     * branch.
     */
    public ParcelCreator(int type) {
        this.type = type;
    }

    /**
     * Decoding starts at the parcel's current position, so the caller must leave it at the start
     * of this object's data. Each branch consumes that object's encoding and returns a new
     * instance. Parse failures surface as unchecked RuntimeException, with the original exception
     * as the cause.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each field header carries its field id in the low 16 bits.
        switch (this.type) {
            // Type 0 reads one string and gives it to the library's Transport.a. Any Exception
            // from that call, checked or unchecked, is wrapped, so callers see a single
            // RuntimeException type here.
            case 0: {
                String transportName = parcel.readString();

                try {
                    return Transport.a(transportName);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Type 1 wraps only DecodeFailureException. Any unchecked exception thrown by
            // ParsedTransport.fromString propagates unchanged, and a null string from readString
            // is passed through as is.
            case 1: {
                String value = parcel.readString();

                try {
                    return ParsedTransport.fromString(value);
                } catch (DecodeFailureException e) {
                    throw new RuntimeException(e);
                }
            }
            case 2: {
                // end bounds this object's fields: each field-based branch loops only while
                // dataPosition is below it and leaves the loop once the position reaches or passes
                // it.
                int end = a_2.d0(parcel);

                boolean flag = false;
                // Fields may come in any order. When an id repeats, the later read overwrites the
                // earlier one, so the last occurrence wins.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Only id 1 is recognised here. Every other id, including 0, goes to a_2.a0
                    // together with its full header, and the loop then checks the position against
                    // end again.
                    switch ((char) header) {
                        case 1:
                            // flag starts false, so an absent field 1 and an encoded false decode
                            // to the same wrapper.
                            flag = a_2.V(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                // Runs once the loop has ended and before the wrapper is built, in the same place
                // as in every field-based branch.
                a_2.x(parcel, end);
                return new BooleanWrapper(flag);
            }
            case 3: {
                int end = a_2.d0(parcel);

                // value starts at 0L, so an absent field 1 cannot be told apart from an encoded
                // zero.
                long value = 0L;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            value = a_2.X(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new LongWrapper(value);
            }
            // Types 2, 4, 5, 21 and 27 run the same single-flag loop and differ only in the class
            // they return. Each loop is a separate copy, so a change to one does not reach the
            // others.
            case 4: {
                int end = a_2.d0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flag = a_2.V(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new BooleanWrapperB(flag);
            }
            case 5: {
                int end = a_2.d0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flag = a_2.V(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new BooleanWrapperC(flag);
            }
            case 6: {
                int end = a_2.d0(parcel);

                // value stays null when field 1 never appears, and StringWrapper receives that
                // null.
                String value = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            value = a_2.r(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new StringWrapper(value);
            }
            // Type 7 takes three byte arrays from ids 1 to 3 and an int from id 4. The constructor
            // places the int last, after the three blobs.
            case 7: {
                int end = a_2.d0(parcel);

                int number = 0;
                byte[] first = null;
                byte[] second = null;
                byte[] third = null;

                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // For example, a header of 0x00080003 casts to 3 and fills third.
                    switch ((char) header) {
                        case 1:
                            first = a_2.p(parcel, header);
                            break;
                        case 2:
                            second = a_2.p(parcel, header);
                            break;
                        case 3:
                            third = a_2.p(parcel, header);
                            break;
                        case 4:
                            // number keeps 0 when id 4 is absent.
                            number = a_2.W(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // Each present array is wrapped with its own length; a 16-byte array becomes
                // ByteBlob.fromBytes(16, array). An absent field stays null rather than becoming
                // an empty blob.
                return new ByteArrayBundle(first == null ? null : ByteBlob.fromBytes(first.length, first),
                        second == null ? null : ByteBlob.fromBytes(second.length, second),
                        third == null ? null : ByteBlob.fromBytes(third.length, third), number);
            }
            // Type 8 has a single field, id 1, holding a list of byte arrays that is read by hand
            // instead of through a helper.
            case 8: {
                int end = a_2.d0(parcel);

                byte[][] arrays = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            // An array of byte arrays: count first, then each array.
                            int size = a_2.Y(parcel, header);
                            // start is taken right after a_2.Y returns, so start plus size marks
                            // the end of this field's payload.
                            int start = parcel.dataPosition();
                            // A zero size gives null. A nonzero size with an encoded count of 0
                            // gives an empty array instead, so the two cases stay distinct.
                            if (size == 0) {
                                arrays = null;
                            } else {
                                int count = parcel.readInt();
                                // count is used as read. A negative count makes the allocation
                                // throw NegativeArraySizeException.
                                arrays = new byte[count][];

                                for (int index = 0; index < count; ++index) {
                                    // Parcel.createByteArray reads a length-prefixed array, and a
                                    // negative length yields null, so single entries may be null.
                                    arrays[index] = parcel.createByteArray();
                                }

                                // Jumps to start plus size however many bytes the arrays consumed.
                                // With start 200 and size 48, the next header is read at 248, the
                                // field's declared end.
                                parcel.setDataPosition(start + size);
                            }
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new ByteArrayListWrapper(arrays);
            }
            // Type 9 builds CompositeRecord from thirteen fields with ids 2 to 14. Id 1 has no
            // case and goes to a_2.a0 like any unknown id. The nested readers use the CREATORs of
            // StringTripleRecord, QuadStringRecord, IntegerRecord, TransportList, StringPairRecord
            // and MultiFieldRecord, the classes built here for types 13, 15, 12, 11, 19 and 26.
            case 9: {
                int end = a_2.d0(parcel);

                StringTripleRecord tripleRecord = null;
                QuadStringRecord quadRecord = null;
                byte[] data = null;
                ArrayList integerRecords = null;
                // Boxed so that an absent field stays null instead of reading as 0.0. integerValue
                // is boxed the same way.
                Double doubleValue = null;
                ArrayList transportLists = null;
                RecordM recordM = null;
                Integer integerValue = null;
                StringPairRecord pairRecord = null;
                String firstString = null;
                MultiFieldRecord multiFieldRecord = null;
                String secondString = null;
                ResultReceiver receiver = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            tripleRecord = (StringTripleRecord) a_2.q(parcel, header, StringTripleRecord.CREATOR);
                            continue;
                        case 3:
                            quadRecord = (QuadStringRecord) a_2.q(parcel, header, QuadStringRecord.CREATOR);
                            continue;
                        case 4:
                            data = a_2.p(parcel, header);
                            continue;
                        case 5:
                            integerRecords = a_2.t(parcel, header, IntegerRecord.CREATOR);
                            continue;
                        case 6: {
                            // A size of 0 leaves the double null. Otherwise a_2.e0 receives the
                            // size and 8, the byte width of a double, before the double is read.
                            int size = a_2.Y(parcel, header);
                            if (size == 0) {
                                doubleValue = null;
                                continue;
                            }
                            a_2.e0(parcel, size, 8);
                            doubleValue = parcel.readDouble();
                            continue;
                        }
                        case 7:
                            transportLists = a_2.t(parcel, header, TransportList.CREATOR);
                            continue;
                        case 8:
                            recordM = (RecordM) a_2.q(parcel, header, RecordM.CREATOR);
                            continue;
                        case 9: {
                            int size = a_2.Y(parcel, header);
                            if (size == 0) {
                                integerValue = null;
                                continue;
                            }
                            // Same pattern as id 6, with 4, the byte width of an int, and a boxed
                            // Integer result.
                            a_2.e0(parcel, size, 4);
                            integerValue = parcel.readInt();
                            continue;
                        }
                        case 10:
                            pairRecord = (StringPairRecord) a_2.q(parcel, header, StringPairRecord.CREATOR);
                            continue;
                        case 11:
                            firstString = a_2.r(parcel, header);
                            continue;
                        case 12:
                            multiFieldRecord = (MultiFieldRecord) a_2.q(parcel, header, MultiFieldRecord.CREATOR);
                            continue;
                        case 13:
                            secondString = a_2.r(parcel, header);
                            continue;
                        case 14:
                            // Unlike the other nested values, this one comes from the Android
                            // framework class's own CREATOR, not from a record class of this
                            // package.
                            receiver = (ResultReceiver) a_2.q(parcel, header, ResultReceiver.CREATOR);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // Arguments follow field-id order from 2 to 14. A new field must be placed to
                // match the CompositeRecord constructor, not just appended.
                return new CompositeRecord(tripleRecord, quadRecord, data, integerRecords, doubleValue, transportLists,
                        recordM, integerValue, pairRecord, firstString, multiFieldRecord, secondString, receiver);
            }
            // Type 10 reads ids 1 to 9 for TaggedRecord, which takes eight values. Its nested
            // readers include LayeredRecord, which this creator builds as type 25.
            case 10: {
                int end = a_2.d0(parcel);

                String firstString = null;
                String secondString = null;
                byte[] data = null;
                BlobStringData blobStringData = null;
                MultiBlobData multiBlobData = null;
                IntStringData intStringData = null;
                LayeredRecord layeredRecord = null;
                String thirdString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstString = a_2.r(parcel, header);
                            continue;
                        case 2:
                            secondString = a_2.r(parcel, header);
                            continue;
                        case 3:
                            data = a_2.p(parcel, header);
                            continue;
                        case 4:
                            blobStringData = (BlobStringData) a_2.q(parcel, header, BlobStringData.CREATOR);
                            continue;
                        case 5:
                            multiBlobData = (MultiBlobData) a_2.q(parcel, header, MultiBlobData.CREATOR);
                            continue;
                        case 6:
                            intStringData = (IntStringData) a_2.q(parcel, header, IntStringData.CREATOR);
                            continue;
                        case 7:
                            layeredRecord = (LayeredRecord) a_2.q(parcel, header, LayeredRecord.CREATOR);
                            continue;
                        case 8:
                            thirdString = a_2.r(parcel, header);
                            continue;
                        case 9:
                            // Read but not kept.
                            a_2.r(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // Arguments are the values of ids 1 to 8 in id order.
                return new TaggedRecord(firstString, secondString, data, blobStringData, multiBlobData, intStringData,
                        layeredRecord, thirdString);
            }
            // Type 11 reads ids 2 to 4; id 1 has no case. The list uses the library Transport
            // CREATOR, whose element class is the one newArray gives for type 0.
            case 11: {
                int end = a_2.d0(parcel);

                byte[] data = null;
                ArrayList transports = null;
                String name = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            name = a_2.r(parcel, header);
                            continue;
                        case 3:
                            data = a_2.p(parcel, header);
                            continue;
                        case 4:
                            transports = a_2.t(parcel, header, Transport.CREATOR);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new TransportList(name, data, transports);
            }
            // Type 12 pairs a string (id 2) with an optional int (id 3).
            case 12: {
                int end = a_2.d0(parcel);

                String name = null;
                Integer number = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            name = a_2.r(parcel, header);
                            break;
                        case 3:
                            // A size of 0, or an absent id 3, leaves number null, so IntegerRecord
                            // can tell a missing value from an encoded 0. A nonzero size goes
                            // through a_2.e0 with 4 before the int is read.
                            int size = a_2.Y(parcel, header);
                            if (size == 0) {
                                number = null;
                            } else {
                                a_2.e0(parcel, size, 4);
                                number = parcel.readInt();
                            }

                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new IntegerRecord(name, number);
            }
            // Type 13 reads three strings from ids 2 to 4 in id order. Id 1 is not recognised.
            case 13: {
                int end = a_2.d0(parcel);

                String firstString = null;
                String secondString = null;
                String thirdString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            firstString = a_2.r(parcel, header);
                            break;
                        case 3:
                            secondString = a_2.r(parcel, header);
                            break;
                        case 4:
                            thirdString = a_2.r(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new StringTripleRecord(firstString, secondString, thirdString);
            }
            // Type 14 passes a null string straight to ParsedCodecA.fromString and wraps only
            // ParseFailureException.
            case 14: {
                String value = parcel.readString();

                try {
                    return ParsedCodecA.fromString(value);
                } catch (ParseFailureException e) {
                    throw new RuntimeException(e);
                }
            }
            // Type 15 reads the byte array from id 2 and strings from ids 3 to 5.
            case 15: {
                int end = a_2.d0(parcel);

                byte[] data = null;
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            data = a_2.p(parcel, header);
                            break;
                        case 3:
                            firstString = a_2.r(parcel, header);
                            break;
                        case 4:
                            secondString = a_2.r(parcel, header);
                            break;
                        case 5:
                            thirdString = a_2.r(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // QuadStringRecord takes the three strings first and the array last, so argument
                // order does not follow id order here.
                return new QuadStringRecord(firstString, secondString, thirdString, data);
            }
            // A null string becomes the empty string before parsing. Types 1, 14, 18, 20 and 22
            // instead pass whatever readString returned.
            case 16: {
                String value = parcel.readString();

                try {
                    return ParsedCodecC.fromString(value == null ? "" : value);
                } catch (ParseExceptionC e) {
                    throw new RuntimeException(e);
                }
            }
            // Type 17 has the same shape as type 6, one string at id 1, but returns StringRecord.
            case 17: {
                int end = a_2.d0(parcel);

                String value = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            value = a_2.r(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new StringRecord(value);
            }
            // Only ParseExceptionD is wrapped; other unchecked exceptions from the parser
            // propagate.
            case 18: {
                String value = parcel.readString();

                try {
                    return ParsedCodecD.fromString(value);
                } catch (ParseExceptionD e) {
                    throw new RuntimeException(e);
                }
            }
            // Type 19 reads two strings from ids 2 and 3; id 1 is not recognised.
            case 19: {
                int end = a_2.d0(parcel);

                String firstString = null;
                String secondString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            firstString = a_2.r(parcel, header);
                            break;
                        case 3:
                            secondString = a_2.r(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new StringPairRecord(firstString, secondString);
            }
            // Only ParseExceptionB is wrapped, and a null string reaches ParsedCodecB.fromString
            // unchanged.
            case 20: {
                String value = parcel.readString();

                try {
                    return ParsedCodecB.fromString(value);
                } catch (ParseExceptionB e) {
                    throw new RuntimeException(e);
                }
            }
            case 21: {
                int end = a_2.d0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flag = a_2.V(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new BooleanRecord(flag);
            }
            // Only ValueFormatException is wrapped for type 22.
            case 22: {
                String value = parcel.readString();

                try {
                    return ParsedCodecE.fromString(value);
                } catch (ValueFormatException e) {
                    throw new RuntimeException(e);
                }
            }
            // Type 23 reads a list of ShortRecord through ShortRecord.CREATOR; this creator builds
            // that class as type 24. An absent id 1 leaves the list null, not empty.
            case 23: {
                int end = a_2.d0(parcel);

                ArrayList shortRecords = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            shortRecords = a_2.t(parcel, header, ShortRecord.CREATOR);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new ParcelableListRecord(shortRecords);
            }
            // Type 24 reads an int from id 1 and two shorts from ids 2 and 3. Absent fields keep
            // 0.
            case 24: {
                int end = a_2.d0(parcel);

                int number = 0;
                short firstShort = 0;
                short secondShort = 0;

                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            number = a_2.W(parcel, header);
                            break;
                        case 2:
                            // a_2.f0 receives the header and 4. A full int is then read and
                            // narrowed to short, which keeps its low 16 bits: 70000 becomes 4464
                            // and 40000 becomes -25536.
                            a_2.f0(parcel, header, 4);
                            firstShort = (short) parcel.readInt();
                            break;
                        case 3:
                            a_2.f0(parcel, header, 4);
                            secondShort = (short) parcel.readInt();
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new ShortRecord(number, firstShort, secondShort);
            }
            // Type 25 nests four records whose classes this creator builds as types 23, 28, 27 and
            // the default branch, plus a string at id 5.
            case 25: {
                int end = a_2.d0(parcel);

                String name = null;
                ParcelableListRecord listRecord = null;
                ByteArrayRecord byteArrayRecord = null;
                BooleanFlagRecord flagRecord = null;
                BoolBytesRecord boolBytesRecord = null;

                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            listRecord = (ParcelableListRecord) a_2.q(parcel, header, ParcelableListRecord.CREATOR);
                            break;
                        case 2:
                            byteArrayRecord = (ByteArrayRecord) a_2.q(parcel, header, ByteArrayRecord.CREATOR);
                            break;
                        case 3:
                            flagRecord = (BooleanFlagRecord) a_2.q(parcel, header, BooleanFlagRecord.CREATOR);
                            break;
                        case 4:
                            boolBytesRecord = (BoolBytesRecord) a_2.q(parcel, header, BoolBytesRecord.CREATOR);
                            break;
                        case 5:
                            name = a_2.r(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // name comes from the highest id (5) yet is the last argument. The four records
                // keep id order 1 to 4.
                return new LayeredRecord(listRecord, byteArrayRecord, flagRecord, boolBytesRecord, name);
            }
            // Type 26 reads ids 2 to 13, and id 1 has no case. Nine nested classes are built here
            // as types 21, 2, 3, 4, 6, 5, 8, 17 and 7. RecordS, ParcelableListData and EmptyData
            // come from their own CREATORs.
            case 26: {
                int end = a_2.d0(parcel);

                RecordS recordS = null;
                ParcelableListData listData = null;
                BooleanRecord booleanRecord = null;
                BooleanWrapper booleanWrapper = null;
                LongWrapper longWrapper = null;
                BooleanWrapperB booleanWrapperB = null;
                EmptyData emptyData = null;
                StringWrapper stringWrapper = null;
                BooleanWrapperC booleanWrapperC = null;
                ByteArrayListWrapper byteArrayListWrapper = null;
                StringRecord stringRecord = null;
                ByteArrayBundle byteArrayBundle = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            recordS = (RecordS) a_2.q(parcel, header, RecordS.CREATOR);
                            break;
                        case 3:
                            listData = (ParcelableListData) a_2.q(parcel, header, ParcelableListData.CREATOR);
                            break;
                        case 4:
                            booleanRecord = (BooleanRecord) a_2.q(parcel, header, BooleanRecord.CREATOR);
                            break;
                        case 5:
                            booleanWrapper = (BooleanWrapper) a_2.q(parcel, header, BooleanWrapper.CREATOR);
                            break;
                        case 6:
                            longWrapper = (LongWrapper) a_2.q(parcel, header, LongWrapper.CREATOR);
                            break;
                        case 7:
                            booleanWrapperB = (BooleanWrapperB) a_2.q(parcel, header, BooleanWrapperB.CREATOR);
                            break;
                        case 8:
                            emptyData = (EmptyData) a_2.q(parcel, header, EmptyData.CREATOR);
                            break;
                        case 9:
                            stringWrapper = (StringWrapper) a_2.q(parcel, header, StringWrapper.CREATOR);
                            break;
                        case 10:
                            booleanWrapperC = (BooleanWrapperC) a_2.q(parcel, header, BooleanWrapperC.CREATOR);
                            break;
                        case 11:
                            byteArrayListWrapper = (ByteArrayListWrapper) a_2.q(parcel, header, ByteArrayListWrapper.CREATOR);
                            break;
                        case 12:
                            stringRecord = (StringRecord) a_2.q(parcel, header, StringRecord.CREATOR);
                            break;
                        case 13:
                            byteArrayBundle = (ByteArrayBundle) a_2.q(parcel, header, ByteArrayBundle.CREATOR);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // Arguments follow field-id order from 2 to 13. Any field left absent stays null.
                return new MultiFieldRecord(recordS, listData, booleanRecord, booleanWrapper, longWrapper,
                        booleanWrapperB, emptyData, stringWrapper, booleanWrapperC, byteArrayListWrapper, stringRecord,
                        byteArrayBundle);
            }
            // Type 27 is the same single-flag loop as type 2 and returns BooleanFlagRecord.
            case 27: {
                int end = a_2.d0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flag = a_2.V(parcel, header);
                            continue;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                return new BooleanFlagRecord(flag);
            }
            // Type 28 reads two byte arrays from ids 1 and 2.
            case 28: {
                int end = a_2.d0(parcel);

                byte[] first = null;
                byte[] second = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            first = a_2.p(parcel, header);
                            break;
                        case 2:
                            second = a_2.p(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // Each present array becomes a ByteBlob of its own length, as in type 7. Absent
                // ones stay null.
                return new ByteArrayRecord(first == null ? null : ByteBlob.fromBytes(first.length, first),
                        second == null ? null : ByteBlob.fromBytes(second.length, second));
            }
            // Reached for every type outside 0 to 28. A flag comes from id 1 and bytes from id 2;
            // the flag defaults to false and the bytes to null.
            default: {
                int end = a_2.d0(parcel);
                boolean flag = false;
                byte[] data = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flag = a_2.V(parcel, header);
                            break;
                        case 2:
                            data = a_2.p(parcel, header);
                            break;
                        default:
                            a_2.a0(parcel, header);
                    }
                }

                a_2.x(parcel, end);
                // The bytes are wrapped as a ByteBlob of their own length only when id 2 was
                // present.
                return new BoolBytesRecord(flag, data == null ? null : ByteBlob.fromBytes(data.length, data));
            }
        }
    }

    /**
     * Returns an array whose element class matches what createFromParcel returns for the same
     * type, with every slot null. size goes straight into the array creation, so a negative size
     * throws NegativeArraySizeException.
     */
    @Override
    public final Object[] newArray(int size) {
        switch (this.type) {
            // Cases here must stay paired one to one with those in createFromParcel. A type added
            // to one switch but not the other would produce arrays of the wrong class.
            case 0:
                return new Transport[size];
            case 1:
                return new ParsedTransport[size];
            case 2:
                return new BooleanWrapper[size];
            case 3:
                return new LongWrapper[size];
            case 4:
                return new BooleanWrapperB[size];
            case 5:
                return new BooleanWrapperC[size];
            case 6:
                return new StringWrapper[size];
            case 7:
                return new ByteArrayBundle[size];
            case 8:
                return new ByteArrayListWrapper[size];
            case 9:
                return new CompositeRecord[size];
            case 10:
                return new TaggedRecord[size];
            case 11:
                return new TransportList[size];
            case 12:
                return new IntegerRecord[size];
            case 13:
                return new StringTripleRecord[size];
            case 14:
                return new ParsedCodecA[size];
            case 15:
                return new QuadStringRecord[size];
            case 16:
                return new ParsedCodecC[size];
            case 17:
                return new StringRecord[size];
            case 18:
                return new ParsedCodecD[size];
            case 19:
                return new StringPairRecord[size];
            case 20:
                return new ParsedCodecB[size];
            case 21:
                return new BooleanRecord[size];
            case 22:
                return new ParsedCodecE[size];
            case 23:
                return new ParcelableListRecord[size];
            case 24:
                return new ShortRecord[size];
            case 25:
                return new LayeredRecord[size];
            case 26:
                return new MultiFieldRecord[size];
            case 27:
                return new BooleanFlagRecord[size];
            case 28:
                return new ByteArrayRecord[size];
            // Pairs with the default decoding branch, so every out-of-range type gets
            // BoolBytesRecord arrays.
            default:
                return new BoolBytesRecord[size];
        }
    }
}
