/*
 * Holds one physician, hospital or urgent-care record as plain strings, with objectType telling
 * which kind it is (doctor by default). toJSON and fromJSON convert it to and from a flat JSON
 * object that uses the same key for each field. toJSON reads through the getters, so the three
 * fields whose getters substitute "Unknown" for an empty value are written as "Unknown". After a
 * fromJSON round trip, those fields then hold that literal text.
 */
package com.obberex.mhc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TransparencyObject {
    /**
     * The values objectType is expected to hold; fromJSON stores whatever string the JSON carries
     * without checking it against these.
     */
    public static final String PHYSICIAN = "doctor";
    public static final String HOSPITAL = "hospital";
    public static final String URGENT_CARE = "urgent_care";

    /**
     * Defaults to the doctor kind; every other field starts as an empty string.
     */
    String objectType = PHYSICIAN;
    String name = "";
    String address1 = "";
    String address2 = "";
    String city = "";
    String state = "";
    String zipCode = "";
    String phone = "";
    String specialty = "";
    /**
     * Medical school, graduation year and gender come back from their getters as "Unknown"
     * whenever they are empty or null.
     */
    String medicalSchool= "";
    String graduationYear= "";
    String gender= "";
    String taxID= "";
    /**
     * Amount and case count are stored as text, so no numeric parsing or formatting happens in
     * this class.
     */
    String amount= "";
    String numberOfCases= "";
    String nurseCommResults = "";
    String docCommResults= "";
    String helpResults= "";
    String painResults= "";
    String hospitalRatingResults= "";
    String recHospitalResults= "";

    /**
     * Puts every field under its own key and returns the serialized object. If any put throws
     * JSONException, the trace is printed and an empty string is returned instead of partial JSON.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        String jsonString = "";
        try {
            json.put("objectType", getObjectType());
            json.put("name", getName());
            json.put("address1", getAddress1());
            json.put("address2", getAddress2());
            json.put("city", getCity());
            json.put("state", getState());
            json.put("zipCode", getZipCode());
            json.put("phone", getPhone());
            json.put("specialty", getSpecialty());
            // Goes through the getter, so an empty school is written as "Unknown"; the same
            // applies to graduationYear and gender.
            json.put("medicalSchool", getMedicalSchool());
            json.put("graduationYear", getGraduationYear());
            json.put("gender", getGender());
            json.put("taxID", getTaxID());
            json.put("amount", getAmount());
            json.put("numberOfCases", getNumberOfCases());
            json.put("nurseCommResults", getNurseCommResults());
            json.put("docCommResults", getDocCommResults());
            json.put("helpResults", getHelpResults());
            json.put("painResults", getPainResults());
            json.put("hospitalRatingResults", getHospitalRatingResults());
            json.put("recHospitalResults", getRecHospitalResults());

            // Reached only when every put above succeeded.
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Reads every key with getString, which throws JSONException for a missing key. The exception
     * stops the sequence at that key, so fields read before it keep their new values and fields
     * after it keep their previous ones. Only JSONException is caught here.
     */
    public void fromJSON(JSONObject json) {
        try {
            setObjectType(json.getString("objectType"));
            setName(json.getString("name"));
            setAddress1(json.getString("address1"));
            setAddress2(json.getString("address2"));
            setCity(json.getString("city"));
            setState(json.getString("state"));
            setZipCode(json.getString("zipCode"));
            setPhone(json.getString("phone"));
            setSpecialty(json.getString("specialty"));
            setMedicalSchool(json.getString("medicalSchool"));
            setGraduationYear(json.getString("graduationYear"));
            setGender(json.getString("gender"));
            setTaxID(json.getString("taxID"));
            setAmount(json.getString("amount"));
            setNumberOfCases(json.getString("numberOfCases"));
            setNurseCommResults(json.getString("nurseCommResults"));
            setDocCommResults(json.getString("docCommResults"));
            setHelpResults(json.getString("helpResults"));
            setPainResults(json.getString("painResults"));
            setHospitalRatingResults(json.getString("hospitalRatingResults"));
            setRecHospitalResults(json.getString("recHospitalResults"));

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address) {
        this.address1 = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address) {
        this.address2 = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSpecialty() {
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    /**
     * Substitutes "Unknown" for a null or empty value, so an empty medicalSchool returns "Unknown"
     * while the field itself stays empty.
     */
    public String getMedicalSchool() {
        if (medicalSchool == null || medicalSchool.isEmpty()) {
            return "Unknown";
        } else {
            return medicalSchool;
        }
    }

    public void setMedicalSchool(String medicalSchool) {
        this.medicalSchool = medicalSchool;
    }

    /**
     * Same substitution as getMedicalSchool: an empty or null year returns "Unknown".
     */
    public String getGraduationYear() {
        if (graduationYear == null || graduationYear.isEmpty()) {
            return "Unknown";
        } else {
            return graduationYear;
        }
    }

    public void setGraduationYear(String graduationYear) {
        this.graduationYear = graduationYear;
    }

    /**
     * Same substitution: an empty or null gender returns "Unknown".
     */
    public String getGender() {
        if (gender == null || gender.isEmpty()) {
            return "Unknown";
        } else {
            return gender;
        }
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTaxID() {
        return taxID;
    }

    public void setTaxID(String taxID) {
        this.taxID = taxID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getNumberOfCases() {
        return numberOfCases;
    }

    public void setNumberOfCases(String numberOfCases) {
        this.numberOfCases = numberOfCases;
    }

    public String getNurseCommResults() {
        return nurseCommResults;
    }

    public void setNurseCommResults(String nurseCommResults) {
        this.nurseCommResults = nurseCommResults;
    }

    public String getDocCommResults() {
        return docCommResults;
    }

    public void setDocCommResults(String docCommResults) {
        this.docCommResults = docCommResults;
    }

    public String getHelpResults() {
        return helpResults;
    }

    public void setHelpResults(String helpResults) {
        this.helpResults = helpResults;
    }

    public String getPainResults() {
        return painResults;
    }

    public void setPainResults(String painResults) {
        this.painResults = painResults;
    }

    public String getHospitalRatingResults() {
        return hospitalRatingResults;
    }

    public void setHospitalRatingResults(String hospitalRatingResults) {
        this.hospitalRatingResults = hospitalRatingResults;
    }

    public String getRecHospitalResults() {
        return recHospitalResults;
    }

    public void setRecHospitalResults(String recHospitalResults) {
        this.recHospitalResults = recHospitalResults;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }
}
