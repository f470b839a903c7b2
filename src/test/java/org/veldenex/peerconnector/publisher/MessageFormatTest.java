/*
 * Checks that each peer message reads back the same after a round trip through Java serialization,
 * as the nodes send it. Each check builds a message, passes it through wire, and unpacks it with
 * the type's PeerMessage constructor. The version tests write the older field layouts by hand: the
 * reader must fill the fields that a version did not send with null. The count tests show that a
 * list's length sent by a peer is not used to size the list as given.
 */
package org.veldenex.peerconnector.publisher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageDefaultType;

/**
 * Each message is read back by the other node as it was written, with the version rules.
 */
class MessageFormatTest {

    /** Sends the message through its Java serialized form, as the nodes do. */
    static PeerMessage wire(final PeerMessage message) throws Exception {
        // Writes the message into memory and then reads a new object back, so the test sees a
        // separate copy, not the object it built.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (PeerMessage) in.readObject();
        }
    }

    @Test
    void certificateMessageReadsBackEveryField() throws Exception {
        // Every constructor argument is given a distinct value so that a field read into the wrong
        // place shows up; a sample of fields is checked below.
        final PublishCertificateMessage read = new PublishCertificateMessage(wire(new PublishCertificateMessage("fp", "CN=CA", "CN=User", "cafp",
                20, 1, "42", 1000L, 2000L, -1L, -1, "QUJD", "user", "tag", 3, 4, 5000L, "ski", "acct", "dNSName=a", 7, "prot", "QkFTRQ==", 2,
                "b64prot", true, false)));
        assertEquals("fp", read.getFingerprint());
        assertEquals("CN=User", read.getSubjectDN());
        assertEquals(2000L, read.getExpireDate());
        assertEquals("QUJD", read.getBase64Cert());
        assertEquals(Integer.valueOf(3), read.getCertificateProfileId());
        assertEquals(Long.valueOf(5000L), read.getUpdateTime());
        assertEquals(7, read.getRowVersion());
        assertEquals("QkFTRQ==", read.getBase64CertDataBase64Cert());
        assertEquals(2, read.getBase64CertDataRowVersion());
        // The second-last boolean is the already-exists hint; the last one, false here, is
        // ignoreUpdateTime.
        assertTrue(read.isAlreadyExistsHint());
        assertEquals(Long.valueOf(1000L), read.getNotBefore());
        assertEquals(Integer.valueOf(4), read.getEndEntityProfileId());
        assertEquals("dNSName=a", read.getSubjectAltName());
        assertEquals("acct", read.getAccountBindingId());
    }

    /** A message of the given version with the fields of version 0, and of version 1 when asked. */
    private static PeerMessage olderCertificateMessage(final int version) {
        // The version given here tells the reader how many fields follow.
        final PeerMessage message = new PeerMessage(PeerPublishMessageType.PUBLISH_CERTIFICATE.name(), version);
        // The values are appended in the order that the reader takes them, with null or zero in
        // the fields the test does not check.
        message.appendObjectStringUtf8("fp");
        message.appendObjectStringUtf8("CN=CA");
        message.appendObjectStringUtf8("CN=User");
        message.appendObjectStringUtf8(null);
        message.appendPrimitiveInt(20);
        message.appendPrimitiveInt(1);
        message.appendObjectStringUtf8("42");
        message.appendPrimitiveLong(2000L);
        message.appendPrimitiveLong(-1L);
        message.appendPrimitiveInt(-1);
        message.appendObjectStringUtf8(null);
        message.appendObjectStringUtf8("user");
        message.appendObjectStringUtf8(null);
        message.appendObjectInteger(null);
        message.appendObjectLong(5000L);
        message.appendObjectStringUtf8(null);
        message.appendPrimitiveInt(0);
        message.appendObjectStringUtf8(null);
        message.appendObjectStringUtf8(null);
        message.appendPrimitiveInt(0);
        message.appendObjectStringUtf8(null);
        message.appendPrimitiveBoolean(false);
        // The last value of the version 0 layout; the version 0 check below expects
        // ignoreUpdateTime to read as true.
        message.appendPrimitiveBoolean(true);
        // Version 1 adds three trailing fields: notBefore 1000, end entity profile id 4 and
        // subject alternative name "dNSName=a".
        if (version == 1) {
            message.appendObjectLong(1000L);
            message.appendObjectInteger(4);
            message.appendObjectStringUtf8("dNSName=a");
        }
        // Marks the message complete after the last field, as the message constructors do.
        message.appendFinished();
        return message;
    }

    @Test
    void olderCertificateMessagesReadNullForLaterFields() throws Exception {
        // A version 0 message sends none of the later fields, so all four read as null.
        final PublishCertificateMessage version0 = new PublishCertificateMessage(wire(olderCertificateMessage(0)));
        assertTrue(version0.ignoreUpdateTime());
        assertNull(version0.getNotBefore());
        assertNull(version0.getEndEntityProfileId());
        assertNull(version0.getSubjectAltName());
        assertNull(version0.getAccountBindingId());
        // Version 1 fills the three fields it sends, but the account binding id comes later and
        // still reads as null.
        final PublishCertificateMessage version1 = new PublishCertificateMessage(wire(olderCertificateMessage(1)));
        assertEquals(Long.valueOf(1000L), version1.getNotBefore());
        assertEquals(Integer.valueOf(4), version1.getEndEntityProfileId());
        assertEquals("dNSName=a", version1.getSubjectAltName());
        assertNull(version1.getAccountBindingId());
    }

    @Test
    void crlMessageReadsEachPartitionFromItsOwnSlot() throws Exception {
        final byte[] crl = { 1, 2, 3 };
        // Partition 0 with delta indicator -1; its bytes, index, CRL number 12 and next update 200
        // must come back unchanged.
        final PublishCrlMessage partition0 = new PublishCrlMessage(wire(new PublishCrlMessage(crl, "CN=CA", 0, "cafp", 12, -1, 100L, 200L)));
        assertArrayEquals(crl, partition0.getCrlBytes());
        assertEquals(0, partition0.getCrlPartitionIndex());
        assertEquals(12, partition0.getCrlNumber());
        assertEquals(200L, partition0.getNextUpdate());
        // Partition 3 with delta indicator 1 must read back its own index and indicator, not those
        // of partition 0.
        final PublishCrlMessage partition3 = new PublishCrlMessage(wire(new PublishCrlMessage(crl, "CN=CA", 3, "cafp", 13, 1, 100L, 200L)));
        assertArrayEquals(crl, partition3.getCrlBytes());
        assertEquals(3, partition3.getCrlPartitionIndex());
        assertEquals(1, partition3.getDeltaCRLIndicator());
    }

    /** A message of the given type holding only a leading count, as a peer may send it. */
    private static PeerMessage countOnly(final PeerPublishMessageType type, final int count) throws Exception {
        // Only the leading list count is written, with no entries after it.
        final PeerMessage message = new PeerMessage(type.name());
        message.appendPrimitiveInt(count);
        message.appendFinished();
        return wire(message);
    }

    @Test
    void statusMessagesTakeNoListSizeFromTheSentCount() throws Exception {
        // A count of -1 must give an empty list, not an exception.
        assertTrue(new PublishedCertificatesStatusRequestMessage(countOnly(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_REQUEST, -1))
                .getExistingRows().isEmpty());
        assertTrue(new PublishedCertificatesStatusResponseMessage(countOnly(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_RESPONSE, -1))
                .getMissingOrOutDated().isEmpty());
        // A count of Integer.MAX_VALUE with no entries behind it must end in
        // IllegalStateException, not in building a list of that size.
        assertThrows(IllegalStateException.class, () -> new PublishedCertificatesStatusRequestMessage(
                countOnly(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_REQUEST, Integer.MAX_VALUE)));
    }

    @Test
    void genericErrorFromExceptionReadsBack() throws Exception {
        // Built from an exception, the message carries the exception's class name as its type and
        // its text as its message.
        final PeerMessage sent = wire(new GenericErrorResponseMessage(new IllegalStateException("broken")));
        assertEquals(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), sent.getMessageType());
        final GenericErrorResponseMessage read = new GenericErrorResponseMessage(sent);
        assertEquals(IllegalStateException.class.getName(), read.getType());
        assertEquals("broken", read.getMessage());
    }
}
