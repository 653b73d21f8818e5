package cn.madeapps.android.library.movingdoctor.entity;

/** A case-history book in the list (PatientBookListResult); also posted on EventBus when a book is added. */
public class PatientBookList {
    private int patientBookId;
    private String title;
    private String content;

    public int getPatientBookId() {
        return patientBookId;
    }

    public void setPatientBookId(int patientBookId) {
        this.patientBookId = patientBookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
