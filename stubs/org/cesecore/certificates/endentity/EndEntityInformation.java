// Stand-in for the host CA product: an end entity that certificates are issued to.
package org.cesecore.certificates.endentity;

/**
 * An end entity: its user name, subject DN, CA, enrolment password and status, and the profiles
 * its certificates are issued under.
 */
public class EndEntityInformation {

    private final String username;
    private final String dn;
    private final int caId;
    private final int certificateProfileId;
    private final int endEntityProfileId;
    private String password;
    private int status = EndEntityConstants.STATUS_NEW;

    public EndEntityInformation(final String username, final String dn, final int caId, final String password,
            final int certificateProfileId, final int endEntityProfileId) {
        this.username = username;
        this.dn = dn;
        this.caId = caId;
        this.password = password;
        this.certificateProfileId = certificateProfileId;
        this.endEntityProfileId = endEntityProfileId;
    }

    public String getUsername() { return username; }
    public String getDN() { return dn; }
    public int getCAId() { return caId; }
    public int getCertificateProfileId() { return certificateProfileId; }
    public int getEndEntityProfileId() { return endEntityProfileId; }
    public String getPassword() { return password; }
    public void setPassword(final String password) { this.password = password; }
    public int getStatus() { return status; }
    public void setStatus(final int status) { this.status = status; }
}
